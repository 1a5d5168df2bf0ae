/*
 * Lists fixed signal states, each pairing an Aspect with a translated label and a channel mode.
 * The aspect's raw form serves as the integer state value, and matches compares by identity. Only
 * SIGHT is built with ChannelMode.SINGLE, and every other constant gets NONE through the
 * two-argument constructor.
 */
package app.railway.control;

import app.util.Messages;

/** Predefined signal states. */
public enum SignalAspect2 implements Aspect2 {
    /** No state. */
    NONE(Aspect.stopUnknown(), Messages.translate("accessory.state.none")),
    /** Stop state. */
    STOP(Aspect.permit(), Messages.translate("signal.state.stop")),
    /** Go state. */
    GO(Aspect.clear(), Messages.translate("signal.state.go")),
    /** Expect stop. */
    EXPECT_STOP(Aspect.caution(), Messages.translate("signal.state.stop.expected")),
    /** Expect go. */
    EXPECT_GO(Aspect.permitFlash(), Messages.translate("signal.state.go.expected")),
    /** Sight. */
    SIGHT(Aspect.sight(), Messages.translate("signal.state.sight") + " \u2600", ChannelMode.SINGLE),
    /** Special - all. */
    ALL(Aspect.stopNone(), Messages.translate("accessory.state.all"));

    private final Aspect code;
    private final String label;
    private final ChannelMode mode;

    SignalAspect2(Aspect code, String label) {
        this(code, label, ChannelMode.NONE);
    }

    SignalAspect2(Aspect code, String label, ChannelMode mode) {
        this.code = code;
        this.label = label;
        this.mode = mode;
    }

    @Override
    public Aspect2 getDefault() {
        // The default is NONE whichever constant is asked.
        return NONE;
    }

    @Override
    public ChannelMode getChannelMode() {
        return mode;
    }

    @Override
    public VehicleClass getVehicleClass() {
        // Reports ROAD for every constant, whatever its aspect.
        return VehicleClass.ROAD;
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
        // The state value is whatever getRaw returns for the stored aspect, because the enum keeps
        // no separate integer code.
        return code.getRaw();
    }

    @Override
    public boolean matches(StateValue other) {
        return this == other;
    }

    @Override
    public boolean isValid() {
        // Every constant counts as valid, NONE included, even though isNone singles NONE out.
        return true;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public Aspect getAspect() {
        return code;
    }
}
