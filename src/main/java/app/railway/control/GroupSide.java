/*
 * Sides of a group. PREV and NEXT carry opposite signs (-1 and 1), NONE is 0 and BOTH is 2, and
 * each side has a translated label returned by toString.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

public enum GroupSide implements IntValued<GroupSide> {
    NONE(0, Messages.translate("unknown")), //$NON-NLS-1$

    PREV(-1, Messages.translate("group.side.previous")), //$NON-NLS-1$

    NEXT(1, Messages.translate("group.side.next")), //$NON-NLS-1$

    BOTH(2, Messages.translate("group.side.both")); //$NON-NLS-1$

    private final int value;

    private final String label;

    GroupSide(int val, String name) {
        value = val;
        label = name;
    }

    /**
     * Every negative code maps to PREV, 1 maps to NEXT and 2 maps to BOTH. 0 and any other code
     * map to NONE.
     */
    public static GroupSide fromValue2(int val) {
        if (val < 0)
            return PREV;

        if (val == 1)
            return NEXT;

        return (val == 2) ? BOTH : NONE;
    }

    /**
     * True for the same side, or for any side when this is BOTH. NEXT.covers(BOTH) is false.
     */
    public boolean covers(GroupSide side) {
        return ((this == BOTH) || (this == side));
    }

    public boolean isBoth() {
        return (this == BOTH);
    }

    public boolean isNext() {
        return (this == NEXT);
    }

    public boolean isOpposite(GroupSide side) {
        return (value == -side.value);
    }

    public boolean isPrevious() {
        return (this == PREV);
    }

    // ===========================================================

    public boolean isSet() {
        return (this != NONE);
    }

    public boolean isSingle() {
        return ((this == PREV) || (this == NEXT));
    }

    @Override
    public GroupSide forValue(int variant) {
        return fromValue2(variant);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Negates the code and decodes it: PREV and NEXT swap, NONE stays NONE because -0 is 0, and
     * BOTH is returned unchanged.
     */
    public GroupSide opposite() {
        return (this != BOTH) ? fromValue2(-value) : this;
    }
}
