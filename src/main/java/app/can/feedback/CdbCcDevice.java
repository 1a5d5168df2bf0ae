package app.can.feedback;

import app.control.DeviceType;
import app.control.SerialConnection;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Serial connection to a CDB-CC device
 *
 */
public final class CdbCcDevice extends SerialConnection {

    /**
     * The handler for this connection
     */
    private final CounterFeedback factory;

    /**
     * Creates a new CDB-CC serial connection
     */
    public CdbCcDevice() {
        // The CDB-CC link runs at 500000 baud with RTS/CTS flow control, keyed by ConfigKey.PORT.
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_500000, FlowControl.RTS_CTS), ConfigKey.PORT);
        // Created once, so every getResponseHandler call returns the same holder.
        factory = new CounterFeedback(this);
    }

    @Override
    public CounterFeedback getResponseHandler() {
        return factory;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.CDB_CC;
    }

}
