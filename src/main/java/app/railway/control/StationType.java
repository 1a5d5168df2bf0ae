/*
 * Station types with a numeric value and a translated label; NONE, with value 0, is the only
 * constant.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/** Station type. */
public enum StationType implements ValueEnum<StationType> {

    /** Not a station. */
    NONE(0, "station.none");

    private static final EnumValueMap<StationType> VALUES = EnumValueMap.of (StationType.values());

    private final int value;

    /** Language-specific name. */
    private final String label;

    private StationType (int value, String label) {
        this.value = value;
        this.label = Messages.translate (label);
    }

    @Override public StationType forValue (int value) {
        // Unmatched values map to NONE rather than to the receiver, so every constant converts an
        // unknown value the same way.
        return VALUES.getOrDefault (value, NONE);
    }

    @Override public int getValue() {
        return value;
    }

    @Override public String toString() {
        return label;
    }

}
