/*
 * Describes a serial device. It gives the base class defaults of 57600 baud with RTS/CTS flow
 * control, and passes only the port and flow control keys, with no baud rate key, unlike the other
 * serial devices. A single NullSettings instance serves as the response handler and creates
 * unprefixed CommandConnection sessions.
 */
package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Configuration for the ZF5 device.
 *
 */
public final class ZF5Device extends XpressNetSerialPort {

    private final NullSettings settings;

    /**
     * Creates the device.
     */
    public ZF5Device() {
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_57600, FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.FLOWCONTROL);
        this.settings = new NullSettings(this);
    }

    @Override
    public NullSettings getResponseHandler() {
        return settings;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.ZF5;
    }
}
