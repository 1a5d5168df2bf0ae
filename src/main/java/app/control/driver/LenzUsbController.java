/*
 * Serial XpressNet port preset to 57600 baud with no flow control, exposing the port, baud rate
 * and flow control as settings. Its response handler is a single PrefixSettings built with this
 * port and the flag true, created per instance and returned on every call.
 */
package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

public final class LenzUsbController extends XpressNetSerialPort {
    private final PrefixSettings settings = new PrefixSettings(this, true);

    public LenzUsbController() {
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_57600, FlowControl.NONE),
                ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
    }

    @Override
    public PrefixSettings getResponseHandler() {
        return settings;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.LENZ_USB;
    }
}
