/*
 * A network RMX device whose protocol runs in network mode. Its sessions therefore use
 * RmxLegacyHandler, and rmx.mode defaults to 2.
 */
package app.command.session;

import app.control.DeviceType;
import app.control.NetworkConnection;

public final class RmxNetConnection extends NetworkConnection implements RmxDevice {

    private final RmxProtocol protocol;

    public RmxNetConnection() {

        super(1024, 1024, "localhost", 950);
        protocol = new RmxProtocol(this, true);
    }

    @Override
    public RmxProtocol getResponseHandler() {
        return protocol;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RMX_NET;
    }
}
