/*
 * Immutable maintenance time in seconds. Zero always comes back as the shared NONE, and equality
 * compares the stored number.
 */
package app.railway.control;

/**
 * Represents a maintenance time in seconds.
 */
public final class Maintenance {
    public static final Maintenance NONE = new Maintenance(0);
    private final int value;

    private Maintenance(int value) {
        this.value = value;
    }

    public static Maintenance of(final int maintenance) {
        // Zero returns the shared NONE. Any other value, including a negative one, gets a new
        // instance, because no range is checked.
        if (maintenance == 0) return NONE;
        return new Maintenance(maintenance);
    }

    public int getValue() {
        return value;
    }

    /**
     * Test if time is zero.
     */
    public boolean isZero() {
        return value == 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this != o) {
            if (o == null) return false;
            if (getClass() != o.getClass())
                return false;
            final Maintenance other = (Maintenance) o;
            if (value != other.value) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For example, 10 seconds hashes to 41, and NONE hashes to 31.
        return 31 + value;
    }

    @Override
    public String toString() {
        return "Maintenance=" + value + " s";
    }

}
