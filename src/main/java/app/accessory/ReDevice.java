package app.accessory;

import app.control.DeviceType;

/**
 * Connection for REKTOR devices.
 */
public class ReDevice extends BaseDevice {

    /**
     * The REKTOR configuration of this connection.
     */
    private final RektorDevice device = new RektorDevice(this);

    @Override
    public RektorDevice getResponseHandler() {
        return device;
    }

    @Override
    public DeviceType getType() {
        // This is the app.control type. The version check compares against DeviceType.REKTOR from
        // this package instead.
        return DeviceType.LODI_RE;
    }

}
