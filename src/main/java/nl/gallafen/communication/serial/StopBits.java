/*
 * Fixed set of three stop-bit options, each with an integer code and two texts. Lookup by code
 * falls back to ONE_BIT, and lookup by label falls back to a default the caller gives.
 */
package nl.gallafen.communication.serial;

import app.util.ImmutableList2;
import app.util.LabeledValue;

public final class StopBits extends LabeledValue {

    public static final StopBits ONE_BIT = new StopBits(1, "1 bit", "1");
    public static final StopBits TWO_BITS = new StopBits(2, "2 bits", "2");
    /**
     * Uses code 3, since codes are integers and cannot hold 1.5.
     */
    public static final StopBits ONE_POINT_FIVE_BITS = new StopBits(3, "1.5 bit", "1.5");
    private static final ImmutableList2<StopBits> ALL = ImmutableList2.of(new StopBits[]{ONE_BIT, TWO_BITS, ONE_POINT_FIVE_BITS});

    private StopBits(int i, String label, String s) {
        super(i, label, s);
    }

    public static StopBits fromValue(int value) {
        for (StopBits element : ALL) {
            if (element.getCode() == value) {
                return element;
            }
        }
        // Any unknown code, such as 0, yields one stop bit.
        return ONE_BIT;
    }

    public static StopBits fromLabel(final String label, StopBits defaultValue) {
        for (StopBits element : ALL) {
            // Exact, case-sensitive match; a null label matches nothing and returns the default.
            if (element.getLabel().equals(label)) {
                return element;
            }
        }
        return defaultValue;
    }
}
