/*
 * Holds a forward and a backward delay, chosen by direction in forDirection. The factories return
 * the shared DEFAULT instance whenever both delays equal 0.2F.
 */
package app.railway.control;

/**
 * Immutable class representing forward and backward delays.
 */
public final class SignalDelay {
    public static final SignalDelay DEFAULT = new SignalDelay(0.2F, 0.2F);

    // ==========================================================

    private final float forward;

    private final float backward;

    private SignalDelay(float df, float db) {
        forward = df;
        backward = db;
    }

    // ==========================================================

    public static final SignalDelay of(float val) {
        // One value sets both delays, so of(0.5F) gives 0.5 forward and backward, and of(0.2F)
        // gives DEFAULT.
        if (val == 0.2F)
            return DEFAULT;

        return new SignalDelay(val, val);
    }

    public static final SignalDelay of(float df, float db) {
        if ((df == 0.2F) && (db == 0.2F))
            return DEFAULT;

        return new SignalDelay(df, db);
    }

    // ==========================================================

    public float getBackward() {
        return backward;
    }

    /**
     * Backward directions get the backward delay and every other direction gets the forward one.
     * For example, of(0.5F, 1F) gives 1.0 for a backward direction and 0.5 otherwise.
     */
    public float forDirection(Direction dir) {
        return dir.isBackward() ? backward : forward;
    }

    public float getForward() {
        return forward;
    }

    public boolean isAsymmetric() {
        return forward != backward;
    }

    // ==========================================================

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;

        Class<?> c = obj.getClass();
        if (SignalDelay.class != c)
            return false;

        SignalDelay other = (SignalDelay) obj;
        // Only the 0.2F pair is shared through the factories. Other equal pairs are distinct
        // objects and are compared field by field here.
        return (forward == other.forward) && (backward == other.backward);
    }

    @Override
    public int hashCode() {
        int result = 1;

        result = 31 * result + Float.floatToIntBits(forward);
        result = 31 * result + Float.floatToIntBits(backward);

        return result;
    }

    @Override
    public String toString() {
        return "Delay forward=" + forward + ", backward=" + backward;
    }
}
