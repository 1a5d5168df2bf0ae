/*
 * Serial device that answers with an IntelliboxStation bound to itself and reports the TWINCENTER
 * type.
 */
package app.control.session;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class TwinCenterDevice extends SerialDeviceBase {
    /**
     * One handler per device, created at construction and returned by every getResponseHandler
     * call.
     */
    private final IntelliboxStation policy = new IntelliboxStation(this);

    public TwinCenterDevice() {
        // Same defaults as RaptorDevice: 9600 baud, two stop bits, no parity, RTS/CTS; unlike it,
        // this passes the flow control key instead of stop bits.
        super(SerialSettings.createWithParity(BaudRate.BAUD_9600, StopBits.TWO_BITS,
                        Parity.NONE, FlowControl.RTS_CTS),
                ConfigKey.PORT,
                ConfigKey.BAUDRATE,
                ConfigKey.FLOWCONTROL);
    }

    @Override
    public IntelliboxStation getResponseHandler() {
        return policy;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.TWINCENTER;
    }
}
