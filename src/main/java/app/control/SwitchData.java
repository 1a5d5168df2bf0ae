/*
 * Immutable session marker that wraps one integer and is created through of.
 */
package app.control;

/**
 * Switch data holding an integer value.
 */
public final class SwitchData implements SessionMarker {

    private final int value;

    private SwitchData(int value) {
        this.value = value;
    }

    /**
     * Create switch data.
     *
     * @param value the value
     * @return new switch data
     */
    public static SwitchData of(int value) {
        return new SwitchData(value);
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }
        // The classes must match exactly, so only another SwitchData with the same value is equal.
        if (another == null || another.getClass() != SwitchData.class) {
            return false;
        }
        SwitchData that = (SwitchData) another;
        if (value != that.value) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The value itself is the hash, which matches equals: equal values give equal hashes.
        return value;
    }

    @Override
    public String toString() {
        return "Switch data=" + value;
    }
}
