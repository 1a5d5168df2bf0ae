/*
 * Serial connection set to 9600 baud, two stop bits, no parity and RTS/CTS flow control, exposing
 * port, baud rate and flow control as settings. It owns one station built with itself as the
 * connection. It returns that same station as its response handler on every call.
 */
package app.control.session;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

public final class IntelliboxSerialDevice extends SerialDeviceBase {
    private final IntelliboxStation station = new IntelliboxStation(this);

    public IntelliboxSerialDevice() {
        super(SerialSettings.createWithParity(BaudRate.BAUD_9600, StopBits.TWO_BITS, Parity.NONE, FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
    }

    @Override
    public IntelliboxStation getResponseHandler() {
        return this.station;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.INTELLIBOX;
    }
}
