/*
 * Exposes keyed settings through the inherited get and set value methods, each paired with a
 * default: base module, read cars, reset accessories, reset locs and switch on address. It also
 * opens an EcosController session bound to this controller. The switch-on-address default is fixed
 * at construction by each subclass; AccessoryStation passes false.
 */
package app.convert;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

/**
 * Base station settings: base module, reading cars, resets and switching on address
 */
public abstract class StationBase extends DecoderController {

    /**
     * Default for SWITCH_ON_ADDRESS, passed by both the setter and the getter so that the two
     * agree.
     */
    private final boolean switchOnAddress;

    public StationBase(BaseConnection con, boolean switchOnAddress) {
        super(con);
        this.switchOnAddress = switchOnAddress;
    }

    @Override
    public final ProtocolSession createInterface(StreamPair streamPair) {
        // Each call creates a new EcosController with this station as its owner.
        return new EcosController(streamPair, this);
    }

    public final void setBaseModule(int value) {
        // The third argument matches the default 0 that getBaseModule reads with; change both
        // together.
        setIntValue(ConfigKey.BASE_MODULE, value, 0);
    }

    public final void setReadCars(boolean value) {
        setBoolValue(ConfigKey.READ_CARS, value, false);
    }

    @Override
    public final boolean hasControlType(ControlType controlType) {
        // Reports every control type as supported.
        return true;
    }

    public final void setResetAccessories(boolean value) {
        setBoolValue(ConfigKey.RESET_ACCESSORIES, value, false);
    }

    public final void setResetLocs(boolean value) {
        setBoolValue(ConfigKey.RESET_LOCS, value, false);
    }

    public final void setSwitchOnAddress(boolean value) {
        setBoolValue(ConfigKey.SWITCH_ON_ADDRESS, value, switchOnAddress);
    }

    public final int getBaseModule() {
        return getIntValue(ConfigKey.BASE_MODULE, 0);
    }

    public final boolean getReadCars() {
        return getBoolValue(ConfigKey.READ_CARS, false);
    }

    public final boolean getResetAccessories() {
        return getBoolValue(ConfigKey.RESET_ACCESSORIES, false);
    }

    public final boolean getResetLocs() {
        return getBoolValue(ConfigKey.RESET_LOCS, false);
    }

    public final boolean getSwitchOnAddress() {
        return getBoolValue(ConfigKey.SWITCH_ON_ADDRESS, switchOnAddress);
    }

}
