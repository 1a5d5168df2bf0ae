/*
 * Serial connection reported as the MARKLIN type, with responses handled by a DecoderSettings
 * bound to this connection.
 */
package app.control.modules;

import app.control.DeviceType;
import app.control.SerialConnection;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class SerialCanDevice extends SerialConnection {

    private final DecoderSettings protocol;

    public SerialCanDevice() {
        // Defaults are 2400 baud, two stop bits, no parity and RTS/CTS flow control; port, baud
        // rate and flow control are passed as configuration keys.
        super(64, SerialSettings.createWithParity(BaudRate.BAUD_2400,
                StopBits.TWO_BITS, Parity.NONE,
                FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
        protocol = new DecoderSettings(this);
    }

    @Override
    public DecoderSettings getResponseHandler() {
        return protocol;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MARKLIN;
    }
}
