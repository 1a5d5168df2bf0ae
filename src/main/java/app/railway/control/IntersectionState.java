/*
 * Lists the intersection states with fixed integer codes 0 to 3. Each label is translated once,
 * when the enum loads, from a key such as intersection.state.manual.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum IntersectionState implements IntValued<IntersectionState>, LayoutMarker {
    UNKNOWN(0),
    AUTO(1),
    MANUAL(2),
    BLOCKED(3);

    private static final EnumValueMap<IntersectionState> LOOKUP = EnumValueMap.of(IntersectionState.values());
    private final int value;
    private final String label;

    IntersectionState(int value) {
        this.value = value;
        this.label = Messages.translate("intersection.state." + this.name().toLowerCase());
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    /**
     * Codes the lookup lacks return the receiver, so AUTO.forValue(9) gives AUTO and
     * UNKNOWN.forValue(9) gives UNKNOWN.
     */
    public IntersectionState forValue(int i) {
        return LOOKUP.getOrDefault(i, this);
    }

    public int getValue() {
        return this.value;
    }

    public String toString() {
        return this.label;
    }
}
