/*
 * Opens the serial link to a CDB-PC device at 9600 baud with RTS/CTS flow control and hands
 * responses to a single CanSessionFactory bound to this connection, reporting itself as the CDB_PC
 * device type.
 */
package app.can.feedback;

import app.control.DeviceType;
import app.control.SerialConnection;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Serial connection to a CDB-PC device
 *
 */
public final class CdbPcDevice extends SerialConnection {

    /**
     * The handler for this connection
     */
    private final CanSessionFactory factory;

    /**
     * Creates a new Can interface
     */
    public CdbPcDevice() {
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.RTS_CTS), ConfigKey.PORT);
        // Created once, after the super call, so every getResponseHandler call returns this same
        // factory.
        factory = new CanSessionFactory(this);
    }

    @Override
    public CanSessionFactory getResponseHandler() {
        return factory;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.CDB_PC;
    }

}
