/*
 * Three directions carried as the signs 1, -1 and 0, with translated labels. fromSign turns any
 * integer into a direction by its sign alone, which lets combine and reverse work by plain sign
 * arithmetic.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

/** Train direction of movement related to track direction. */
public enum Direction implements IntValued<Direction> {
    NONE(0, Messages.translate("direction.none")),
    FORWARD(1, Messages.translate("direction.forward")),
    BACKWARD(-1, Messages.translate("direction.backward"));

    private final int    sign;
    private final String label;


    private Direction(int sign, String label) {
        this.sign = sign;
        this.label = label;
    }

    /**
     * Only the sign counts, so 5 gives FORWARD and -3 gives BACKWARD.
     */
    public static Direction fromSign(int sign) {
        if (sign > 0)
            return FORWARD;
        if (sign < 0)
            return BACKWARD;
        return NONE;
    }

    public boolean isForward() {
        return this == FORWARD;
    }

    public boolean isDirected() {
        return this != NONE;
    }

    public boolean isBackward() {
        return this == BACKWARD;
    }

    @Override
    public Direction forValue(int number) {
        return fromSign(number);
    }

    /** Multiplies the sign of the directions to get the direction of the combined movement. */
    public Direction combine(final Direction other) {
        // Example: BACKWARD with BACKWARD gives -1 * -1 = 1, which is FORWARD; any direction
        // combined with NONE gives NONE.
        return fromSign(this.sign * other.sign);
    }

    @Override
    public int getValue() {
        return sign;
    }

    @Override
    public String toString() {
        return label;
    }

    /** Get inverted direction. */
    public Direction reverse() {
        // NONE stays NONE, since negating 0 gives 0.
        return fromSign(-sign);
    }

}
