/*
 * Describes a serial command station. It gives the base class defaults of 19200 baud with no flow
 * control, and passes the port, baud rate and flow control keys. A single StandardSettings
 * instance, with prefix off by default, serves as the response handler and creates
 * StandardConnection sessions.
 */
package app.control.driver;

import app.control.DeviceType;
import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.ConfigKey;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.SerialSettings;

/**
 * Configuration for the Hornby command station.
 *
 */
public final class HornbyDevice extends XpressNetSerialPort {
    
    private final StandardSettings settings;
    
    /**
     * Creates the device.
     */
    public HornbyDevice() {
        super(SerialSettings.createWithDefaults(BaudRate.BAUD_19200, FlowControl.NONE), ConfigKey.PORT, ConfigKey.BAUDRATE, ConfigKey.FLOWCONTROL);
        this.settings = new StandardSettings(this, false);
    }
    
    @Override
    public StandardSettings getResponseHandler() {
        return settings;
    }
    
    @Override
    public DeviceType getType() {
        return DeviceType.HORNBY;
    }
}
