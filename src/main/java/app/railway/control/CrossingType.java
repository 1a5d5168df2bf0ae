package app.railway.control;

import app.util.ImmutableList2;
import app.util.Messages;

/**
 * Crossing kinds, each with a translated label, an ordered list of states and a state mapping
 * built from those states. The constructor gives state i its own pin group holding only pin index
 * i. So RAILROAD maps OPEN to pin 0 and CLOSED to pin 1, while BRIDGE maps CLOSED to pin 0 and
 * OPEN to pin 1.
 */
public enum CrossingType implements StateProvider {
    NONE(Messages.translate("accessory.state.none"), CrossingState.NONE),

    RAILROAD(Messages.translate("crossing.type.railroad"), CrossingState.OPEN, CrossingState.CLOSED),

    BRIDGE(Messages.translate("crossing.type.bridge"), CrossingState.CLOSED, CrossingState.OPEN);

    private final ImmutableList2<CrossingState> states;
    private final String label;
    private final StateMapping control;

    public ImmutableList2<CrossingState> getStates() {
        return states;
    }

    CrossingType(String label, CrossingState... state) {
        this.label = label;
        this.states = ImmutableList2.of(state);
        int pinCount = states.size();
        PinGroup[] pins = new PinGroup[pinCount];
        for (int i = 0; i < pinCount; ++i) {
            // The same true flag is passed for every pin group, and the array holds just this
            // state's index.
            pins[i] = new PinGroup(states.get(i), true, new int[]{i});
        }
        this.control = StateMapping.of(ItemType.CROSSING, pins);
    }

    public boolean isBridge() {
        return this == BRIDGE;
    }

    public boolean isRailroad() {
        return this == RAILROAD;
    }

    public String toString() {
        return label;
    }

    public StateMapping getStateMapping() {
        return control;
    }
}
