/*
 * Describes the datagram-connected command station. It passes fixed defaults and a Z21Framer,
 * which splits received data into length-prefixed packets, to DatagramConnection. A single
 * Z21Settings instance serves as the response handler, and its sessions are Z21Controller objects.
 */
package app.control.driver;

import app.control.DatagramConnection;
import app.control.DeviceType;

/**
 * Configuration for the Z21 command station.
 *
 */
public final class Z21Device extends DatagramConnection {
    
    private final Z21Settings settings;
    
    /**
     * Creates the device.
     */
    public Z21Device() {
        super(0x10000, new Z21Framer(), "192.168.0.111", 21105, 0, 2000);
        settings = new Z21Settings(this);
    }
    
    @Override
    public Z21Settings getResponseHandler() {
        return settings;
    }
    
    @Override
    public DeviceType getType() {
        return DeviceType.Z21;
    }
}
