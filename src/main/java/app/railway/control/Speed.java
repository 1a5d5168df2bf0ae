package app.railway.control;

import app.util.Comparisons;
import app.util.Hashing;

/**
 * Immutable class abstracting marker with speed.
 */
public final class Speed implements LayoutMarker {
    private static final Speed ZERO = new Speed(0F);

    private final float value;

    private Speed(float v) {
        value = v;
    }

    // ==========================================================

    /**
     * A factory method returning class instance for specified value.
     *
     * @param val the speed value
     * @return instance of speed class reflecting value
     */
    public static Speed of(float val) {
        // Zero, negative zero and NaN all map to the shared ZERO, so
        // Speed.of(Float.NaN).getValue() returns 0.
        if ((val == 0F) || Float.isNaN(val))
            return ZERO;

        return new Speed(val);
    }

    // ==========================================================

    /**
     * @return the speed value in km/h
     */
    public float getValue() {
        return value;
    }

    public boolean sameSpeed(Speed t) {
        return Comparisons.equalsFloat(value, t.value);
    }

    // ==========================================================

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if ((obj != null) && (Speed.class == obj.getClass()))
            return sameSpeed((Speed) obj);

        return false;
    }

    @Override
    public int hashCode() {
        return Hashing.hash(value);
    }

    @Override
    public String toString() {
        return "Speed=" + value + " km/h";
    }
}
