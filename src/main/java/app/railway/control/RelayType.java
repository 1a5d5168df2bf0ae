package app.railway.control;

import app.util.ImmutableList2;
import app.util.Messages;

/** Describes possible relay states. */
public enum RelayType implements StateProvider {

    /** No state specified. */
    NONE (Messages.translate ("accessory.state.none"), AccessoryState.NONE),
    /** On and off states. */
    ON_OFF(Messages.translate ("relay.type.onoff"), AccessoryState.INACTIVE, AccessoryState.ACTIVE),
    /** Uses green and red states. */
    A_B (Messages.translate ("relay.type.ab"), AccessoryState.GREEN, AccessoryState.RED);

    /** Default text representation. */
    private final String label;

    /** Supported states for this relay type. */
    private final ImmutableList2<AccessoryState> states;

    private final StateMapping descriptor;

    private RelayType (String label, AccessoryState... states) {
        this.label  = label;
        this.states = ImmutableList2.of (states);
        final int    max    = this.states.size();
        final PinGroup[] groups = new PinGroup [max];
        for (int i = 0; i < max; ++i) {
            // Each state becomes its own pin group with a single pin equal to its list position.
            // ON_OFF maps INACTIVE to 0 and ACTIVE to 1; A_B maps GREEN to 0 and RED to 1.
            // Reordering the states changes these pins.
            groups[i] = new PinGroup (this.states.get (i), true, new int[] {i});
        }
        // Built once per constant while the enum initialises. NONE gets a one-group mapping for
        // the NONE state.
        descriptor = StateMapping.of (ItemType.RELAY, groups);
    }

    /** @return whether the relay type is configured. */
    public boolean isConfigured() {
        return this != NONE;
    }

    /** @return whether the relay type is an on / off relay. */
    public boolean isOnOff() {
        return this == ON_OFF;
    }

    /** @return whether the relay type uses the A / B states. */
    public boolean isAB() {
        return this == A_B;
    }

    public ImmutableList2<AccessoryState> getStates() {
        return states;
    }

    @Override public String toString() {
        return label;
    }

    @Override public StateMapping getStateMapping() {
        return descriptor;
    }

}
