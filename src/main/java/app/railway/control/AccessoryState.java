package app.railway.control;

import app.util.Messages;

/** Represents a state of an accessory. */
public enum AccessoryState implements StateValue {

    NONE  ( 0, Messages.translate ("accessory.state.none")),
    GREEN ( 1, Messages.translate ("accessory.state.green")),
    RED   ( 2, Messages.translate ("accessory.state.red")),
    /**
     * INACTIVE (4) is declared before ACTIVE (3), so ordinal order and getValue order differ for
     * these two.
     */
    INACTIVE(4,Messages.translate ("relay.state.inactive")),
    ACTIVE  (3,Messages.translate ("relay.state.active")),
    ALL  (-2,  Messages.translate ("accessory.state.all"));

    private final int    value;
    private final String label;

    private AccessoryState (int value, String label) {
        this.value = value;
        this.label = label;
    }

    /** A factory method creating an accessory state from its value.
     * @param value  a value returned by {@link #getValue()}
     * @return an accessory state corresponding to the {@code value},
     * or {@link #NONE} if the value is invalid
     */
    public static AccessoryState fromValue (int value) {
        // Only 1 to 4 map back. 0, ALL's -2 and any unknown value all give NONE, so ALL never
        // survives a round trip through getValue.
        switch (value) {
            case 1:  return GREEN;
            case 2:  return RED;
            case 3:  return ACTIVE;
            case 4:  return INACTIVE;

            default: return NONE;
        }
    }

    @Override public boolean isNone() {
        return this == NONE;
    }

    /**
     * ALL counts as valid too.
     */
    @Override public boolean isValid() {
        return this != NONE;
    }

    public boolean isActive() {
        return this == ACTIVE;
    }

    public boolean isAll() {
        return this == ALL;
    }

    public boolean isGreen() {
        return this == GREEN;
    }

    public boolean isEngaged() {
        return this == ACTIVE || this == INACTIVE;
    }

    public boolean isRed() {
        return this == RED;
    }

    /**
     * Every accessory state, including the green/red ones, reports the relay item type.
     */
    @Override public ItemType getType() {
        return ItemType.RELAY;
    }

    @Override public int getValue() {
        return value;
    }

    /**
     * Identity only. ALL matches nothing but ALL; it is not a wildcard here.
     */
    @Override public boolean matches(StateValue state) {
        return this == state;
    }

    @Override public String toString() {
        return label;
    }

}
