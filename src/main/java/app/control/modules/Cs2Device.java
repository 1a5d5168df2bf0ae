/*
 * Network connection reported as the CS2 type, whose responses go to a SettingsDevice created once
 * with this connection.
 */
package app.control.modules;

import app.control.DeviceType;
import app.control.NetworkConnection;

public final class Cs2Device extends NetworkConnection implements ConfigMarker {

    private final SettingsDevice protocol = new SettingsDevice(this);

    public Cs2Device() {
        super(128, 1024, "", 15731);
    }

    @Override
    public SettingsDevice getResponseHandler() {
        return protocol;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.CS2;
    }
}
