/*
 * Connection entry for the S88 master. It uses the S88Base2 datagram settings and owns one
 * S88Device, created with this object as its connection.
 */
package app.booster;

import app.control.DeviceType;

public final class S88Service extends S88Base2 {

    private final S88Device device;

    public S88Service() {
        device = new S88Device(this);
    }

    @Override
    public S88Device getResponseHandler() {
        return device;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.UCON_S88;
    }

}
