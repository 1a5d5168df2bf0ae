package app.railway.control;

import app.util.Messages;

/** Decoupler states. */
public enum DecouplerState implements StateValue {
    /** Undefined state. */
    NONE(0, Messages.translate("accessory.state.none")),
    /** Inactive state. */
    INACTIVE(4, Messages.translate("decoupler.state.inactive")),
    /** Active state. */
    ACTIVE(3, Messages.translate("decoupler.state.active")),
    /** All states. */
    ALL(-2, Messages.translate("accessory.state.all"));

    /**
     * ACTIVE is 3 and INACTIVE is 4, so declaration order differs from value order.
     */
    private final int value;
    private final String label;

    DecouplerState(int dccCode, String description) {
        this.value = dccCode;
        this.label = description;
    }

    /** Get state by value.
     *
     * @param value state value.
     * @return state instance. */
    public static DecouplerState fromValue(int value) {
        // Only 3 and 4 are decoded. Every other value, including ALL's -2, maps to NONE, so ALL
        // cannot be obtained from a value.
        return switch (value) {
            case 3 -> ACTIVE;
            case 4 -> INACTIVE;
            default -> NONE;
        };
    }

    /** Is this state undefined.
     *
     * @return true if this state undefined. */
    @Override
    public boolean isNone() {
        return this == NONE;
    }

    /** Is this decoupler active.
     *
     * @return true if this decoupler active. */
    public boolean isActive() {
        return this == ACTIVE;
    }

    public boolean isAll() {
        return this == ALL;
    }

    /** Get tag.
     *
     * @return type tag. */
    @Override
    public ItemType getType() {
        return ItemType.DECOUPLER;
    }

    /** Get state value.
     *
     * @return state value. */
    @Override
    public int getValue() {
        return value;
    }

    /** Compare states for equality.
     * @param other state to compare.
     * @return true if the other state is this state. */
    @Override
    public boolean matches(StateValue other) {
        // Identity comparison: only the same constant matches.
        return this == other;
    }

    /** Is this decoupler state defined.
     *
     * @return true if not none. */
    @Override
    public boolean isValid() {
        // ALL counts as valid. Only NONE does not.
        return this != NONE;
    }

    /** Return label.
     *
     * @return label. */
    @Override
    public String toString() {
        return label;
    }
}
