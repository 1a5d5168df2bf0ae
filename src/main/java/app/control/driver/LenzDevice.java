/*
 * Describes a serial command station. It gives the base class defaults of 9600 baud with RTS/CTS
 * flow control, and passes the port, baud rate and flow control keys. A single PrefixSettings
 * instance, with prefix off by default, serves as the response handler and creates
 * CommandConnection sessions.
 */
package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Configuration for the Lenz command station.
 *
 */
public final class LenzDevice extends XpressNetSerialPort {
    
    private final PrefixSettings settings;
    
    /**
     * Creates the device.
     */
    public LenzDevice() {
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_9600, FlowControl.RTS_CTS), ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
        this.settings = new PrefixSettings(this, false);
    }
    
    @Override
    public PrefixSettings getResponseHandler() {
        return settings;
    }
    
    @Override
    public DeviceType getType() {
        return DeviceType.LENZ;
    }
}
