/*
 * Enumerates signal states, each pairing an Aspect from an Aspect factory method with a display
 * label. NONE and ALL take translated labels and the other constants fixed text.
 */
package app.railway.control;

import app.util.Messages;

public enum SignalState implements Aspect2 {
    NONE (Aspect.stopUnknown(), Messages.translate("accessory.state.none")),

    R   (Aspect.permit(), "R"),
    GR  (Aspect.clear(), "Gr"),
    GG  (Aspect.caution(), "2G"),

    GRGH(Aspect.shuntFlashValue(), "GrGH"),
    GRGV(Aspect.cautionFlashValue(), "GrGV"),
    RMW (Aspect.shuntDim(), "R+Mw"),


    ALL (Aspect.stopNone(), Messages.translate("accessory.state.all"));

    private final Aspect aspect;
    private final String label;

    SignalState(Aspect aspect0, String label0) {
        aspect = aspect0;
        label = label0;
    }

    @Override
    public Aspect getAspect() {
        return aspect;
    }

    @Override
    public Aspect2 getDefault() {
        // Every constant names NONE as its default.
        return NONE;
    }

    @Override
    public ChannelMode getChannelMode() {
        // Each constant reports the same fixed channel mode and vehicle class.
        return ChannelMode.NONE;
    }

    @Override
    public VehicleClass getVehicleClass() {
        return VehicleClass.NMBS;
    }

    @Override
    public boolean isNone() {
        return this == NONE;
    }

    @Override
    public ItemType getType() {
        return ItemType.SIGNAL;
    }

    @Override
    public int getValue() {
        // The numeric value is the aspect's raw value, not the ordinal.
        return aspect.getRaw();
    }

    @Override
    public boolean matches(StateValue v) {
        return this == v;
    }

    @Override
    public boolean isValid() {
        // Every state, NONE included, reports itself valid.
        return true;
    }

    @Override
    public String toString() {
        return label;
    }
}
