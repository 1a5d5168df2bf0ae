/*
 * Describes the network-connected command station. It passes fixed connection defaults to
 * NetworkConnection and serves a single IdleSettings instance, prefixed by default, whose sessions
 * are IdleConnection objects that send periodic idle requests.
 */
package app.control.driver;

import app.control.DeviceType;
import app.control.NetworkConnection;

/**
 * Configuration for the Lenz command station.
 *
 */
public final class LenzIpDevice extends NetworkConnection implements IpDeviceInterface {

    private final IdleSettings settings;

    /**
     * Creates the device.
     */
    public LenzIpDevice() {
        super(0x80, 0x400, "", 5550);
        this.settings = new IdleSettings(this, true);
    }

    @Override
    public IdleSettings getResponseHandler() {
        return settings;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.LENZ_IP;
    }
    
}
