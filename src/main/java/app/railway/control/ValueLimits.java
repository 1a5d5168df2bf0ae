package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

/** Represents a list of limits associated to a measured value. */
public final class ValueLimits implements Iterable <Limit> {

    /** Limits for traction voltage. */
    public static final ValueLimits VOLTAGE_LIMITS = of (MeasureUnit.VOLTAGE, 0, // 0 V
    /* emergency */ Limit.of (Severity.EMERGENCY, 10), // 10 V
    /* warning */ Limit.of (Severity.WARNING, 12),   // 12 V
    /* normal */   Limit.of (Severity.GOOD, 20),      // 20 V
    /* warning */  Limit.of (Severity.WARNING, 24),   // 24 V
    /* emergency */  Limit.of (Severity.EMERGENCY, 28) // 28 V
    );

    /** Limits for traction current [A]. */
    public static final ValueLimits CURRENT_LIMITS = of (MeasureUnit.CURRENT, 0, // 0 A
    /* normal */ Limit.of (Severity.GOOD, 2), // 2 A
    /* warning */ Limit.of (Severity.WARNING, 3), // 3 A
    /* max */ Limit.of (Severity.EMERGENCY, 4) // 4 A
    );

    /** Limits for temperature [℃]. */
    public static final ValueLimits TEMPERATURE_LIMITS = of (MeasureUnit.TEMPERATURE, 0, // 0 ℃
    /* cool */ Limit.of (Severity.COOL, 40), // 40 ℃
    /* warm */ Limit.of (Severity.WARM, 60), // 60 ℃
    /* hot */ Limit.of (Severity.HOT, 100) // 100 ℃
    );

    private final MeasureUnit       type;
    private final float              minimum;
    private final ImmutableList2<Limit> limits;

    private ValueLimits (MeasureUnit type, float minimum, ImmutableList2<Limit> limits) {
        this.type    = type;
        this.minimum = minimum;
        this.limits  = limits;
    }

    /**
     * Creates and fills a new limits object.
     * @param type  the unit of measured value
     * @param minimum  the minimum value, below it {@link Severity#NONE} is given
     * @param limits  a collection of limits, sorted in ascending order
     * @return created limits structure
     */
    public static final ValueLimits of (MeasureUnit type, float minimum, Collection<Limit> limits) {
        // The collection is copied but not sorted. It must already be ascending, because
        // severityOf and getMaximum rely on that order.
        return new ValueLimits (type, minimum, ImmutableList2.copyOf (limits));
    }

    /**
     * Creates and fills a new limits object.
     * @param type  the unit of measured value
     * @param minimum  the minimum value, below it {@link Severity#NONE} is given
     * @param limits  limits sorted in ascending order
     * @return created limits structure
     */
    public static final ValueLimits of (MeasureUnit type, float minimum, Limit... limits) {
        // Same ordering precondition as the collection overload. An empty array yields a structure
        // whose maximum equals its minimum.
        return new ValueLimits (type, minimum, ImmutableList2.of (limits));
    }

    /**
     * Returns a number of limits in this structure.
     * @return the number of limits
     */
    public int size() {
        return limits.size();
    }

    /**
     * Returns an evaluation for the given value based on this limits structure.
     * @param value  a value to evaluate, in same units as {@link #getType() the limits}
     * @return a severity level according to this limits
     */
    public Severity severityOf (float value) {
        // NaN and values below the minimum are rated NONE. For VOLTAGE_LIMITS, 0 V passes this
        // check and rates EMERGENCY.
        if (Float.isNaN (value) || value < minimum) {
            return Severity.NONE; // just ignore these values
        }

        // The first limit at or above the value wins, and bounds are inclusive. For
        // VOLTAGE_LIMITS: 10 gives EMERGENCY, 11 gives WARNING, 20 gives GOOD, 25 gives EMERGENCY.
        for (Limit limit : limits) {
            if (value <= limit.getValue()) {
                return limit.getQuality();
            }
        }

        // Values above the top limit, e.g. 28.5 V, fall back to NONE rather than the highest
        // severity.
        return Severity.NONE; // above maximum
    }

    /** @return the top limit, or the minimum value if there is no limit. */
    public float getMaximum() {
        // The last element is the maximum only because the limits are ascending.
        return limits.isEmpty() ? minimum : limits.last().getValue();
    }

    /** @return the minimum value */
    public float getMinimum() {
        return minimum;
    }

    /** @return the value range between the minimum and maximum, or zero if there is no limit */
    public float getRange() {
        // Top limit minus minimum: 28 for VOLTAGE_LIMITS, 4 for CURRENT_LIMITS, 100 for
        // TEMPERATURE_LIMITS.
        return limits.isEmpty() ? 0 : limits.last().getValue() - minimum;
    }

    public MeasureUnit getType() {
        return type;
    }

    @Override public boolean equals (Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || object.getClass() != ValueLimits.class) {
            return false;
        }
        final ValueLimits other = (ValueLimits) object;
        // The measure unit is not compared. Two structures with identical numbers but different
        // units are equal.
        return minimum == other.minimum && limits.contentEquals (other.limits);
    }

    /**
     * Returns a limit stored at the given index.
     * @param index  an index from {@code [0, size())}
     * @return the given limit
     */
    public Limit get (int index) {
        return limits.get (index);
    }

    @Override public int hashCode() {
        // The unit is left out here as well, which keeps the hash consistent with equals.
        return limits.hashCode() ^ Float.floatToIntBits (minimum);
    }

    /** @return whether there is no limit associated. */
    public boolean isEmpty() {
        return limits.isEmpty();
    }

    @Override public Iterator <Limit> iterator() {
        return limits.iterator();
    }

    @Override public String toString() {
        return "" + type + ", min=" + minimum+ ", limits " + limits;
    }

}
