/*
 * Marks an ExtendedSlxBase device as the RSLX device type.
 */
package app.command.session;

import app.control.DeviceType;
import extended.slx.ExtendedSlxBase;

public final class RslxMode extends ExtendedSlxBase {

    @Override
    public DeviceType getType() {
        return DeviceType.RSLX;
    }
}
