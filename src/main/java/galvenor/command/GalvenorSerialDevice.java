/*
 * Describes the serial port setup for the interface: defaults of 57600 baud with RTS/CTS flow
 * control, with port, baud rate and flow control offered as settings. It owns one connector built
 * with this object, and that connector creates a CommandStation for each stream.
 */
package galvenor.command;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Class that defines the serial configuration of a Galvenor DiMAX interface.
 */
public final class GalvenorSerialDevice extends SerialConnection
{
    private final GalvenorConnector connector = new GalvenorConnector(this);

    public GalvenorSerialDevice() {
        super(SerialSettings.createWithDefaults(
            BaudRate.BAUD_57600,
            FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.BAUDRATE,
            ConfigKey.FLOWCONTROL);
    }

    @Override
    final public GalvenorConnector getResponseHandler() {
        return connector;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.GALVENOR;
    }

}
