/*
 * Connection entry for the manager device. It keeps the datagram settings of S88Base2, creates one
 * ManagerHandler bound to itself at construction, and reports boosters as its default control
 * type.
 */
package app.booster;

import app.railway.control.ControlType;
import app.control.DeviceType;
import app.util.EnumBitSet;

public final class ManagerDevice extends S88Base2 {

    /**
     * A single shared set, returned by every call to getDefaultControlTypes.
     */
    private static final EnumBitSet<ControlType> SUPPORTED_TYPES = EnumBitSet.of(ControlType.BOOSTERS);

    private final ManagerHandler manager;

    public ManagerDevice() {
        manager = new ManagerHandler(this);
    }

    @Override
    public ManagerHandler getResponseHandler() {
        return manager;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.UCON_MANAGER;
    }

    @Override
    public EnumBitSet<ControlType> getDefaultControlTypes() {
        return SUPPORTED_TYPES;
    }

}
