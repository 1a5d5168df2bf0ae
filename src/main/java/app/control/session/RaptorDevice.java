/*
 * Serial device that answers with a FeedbackPolicy bound to itself and reports the RAPTOR type.
 */
package app.control.session;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class RaptorDevice extends SerialDeviceBase {
    /**
     * Created with the device, so getResponseHandler hands out the same instance on each call.
     */
    private final FeedbackPolicy policy = new FeedbackPolicy(this);

    public RaptorDevice() {
        // Defaults are 9600 baud, two stop bits, no parity and RTS/CTS flow, passed with the port,
        // baud rate and stop bits keys.
        super(SerialSettings.createWithParity(BaudRate.BAUD_9600, StopBits.TWO_BITS,
                        Parity.NONE, FlowControl.RTS_CTS),
                ConfigKey.PORT,
                ConfigKey.BAUDRATE,
                ConfigKey.STOPBITS);
    }

    @Override
    public FeedbackPolicy getResponseHandler() {
        return policy;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RAPTOR;
    }
}
