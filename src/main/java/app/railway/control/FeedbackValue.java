/*
 * Maps the feedback codes 0 to 5 to constants with translated labels. A code is resolved back to
 * its constant through one lookup table shared by all constants, and isAboveOne separates EQUAL
 * through NOT from OFF and ON.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum FeedbackValue implements IntValued<FeedbackValue> {
    /** Off. */
    OFF(0),
    /** On. */
    ON(1),
    /** Equal. */
    EQUAL(2),
    /** Greater. */
    GREATER(3),
    /** Less. */
    LESS(4),
    /** Not. */
    NOT(5);

    private static final EnumValueMap<FeedbackValue> lookup = EnumValueMap.of(values());

    private final int value;

    private final String label;

    FeedbackValue(int value) {
        this.value = value;
        // The label key comes from the lower-case constant name, so GREATER reads
        // "feedback.value.greater".
        this.label = Messages.translate("feedback.value." + name().toLowerCase());
    }

    @Override
    public FeedbackValue forValue(int value) {
        // An unknown code returns the constant this is called on, not a fixed default:
        // OFF.forValue(9) gives OFF.
        return lookup.getOrDefault(value, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    /** Check value is greater than 1.
     * @return greater than 1. */
    public boolean isAboveOne() {
        return value > 1;
    }
}
