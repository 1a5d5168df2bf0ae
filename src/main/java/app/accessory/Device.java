package app.accessory;

import app.control.NodeRegistry;

/**
 * A LoDi device.
 */
public interface Device extends NodeRegistry {

    /**
     * Returns the device type of this device.
     * 
     * @return the device type of this device
     */
    public DeviceType getDeviceType();

}
