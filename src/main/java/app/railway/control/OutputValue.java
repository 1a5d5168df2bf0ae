package app.railway.control;

/**
 * Represents a non-negative output value.
 */
public final class OutputValue {
    /**
     * Cached values from 0 to 31.
     */
    private final static OutputValue[] CACHE = new OutputValue[32];
    /**
     * These constants are assigned in the static block; ZERO to THREE come from the cache.
     */
    public final static OutputValue
            NEGATIVE,
            ZERO,
            ONE,
            TWO,
            THREE;

    private final int value;

    static {
        // CACHE is initialised before this block runs, so the slots can be filled here.
        for (int i = 0; i < CACHE.length; ++i) {
            CACHE[i] = new OutputValue(i);
        }
        // NEGATIVE lies outside the cache, and of never returns it.
        NEGATIVE = new OutputValue(-1);
        ZERO = CACHE[0];
        ONE = CACHE[1];
        TWO = CACHE[2];
        THREE = CACHE[3];
    }

    private OutputValue(final int value) {
        this.value = value;
    }

    /**
     * Returns an instance for the given value; negative values are rejected.
     */
    public static OutputValue of(final int value) {
        // Zero is accepted; only values below zero throw.
        if (value < 0) throw new IllegalArgumentException("output value must be positive");
        // Values from 0 to 31 are shared instances. Larger values such as 40 get new objects, so
        // compare them with equals, not ==.
        return value < CACHE.length ? CACHE[value] : new OutputValue(value);
    }

    /**
     * Returns the result of dividing this value by an integer.
     */
    public int divide(final int divisor) {
        // Integer division truncates toward zero, and a divisor of 0 throws ArithmeticException.
        return value / divisor;
    }

    /**
     * Returns half of this value, rounded toward zero.
     */
    public int half() {
        return divide(2);
    }

    /**
     * Returns RED for odd values and GREEN for even values.
     */
    public SignalColor getColor() {
        // NEGATIVE gives -1 % 2 = -1, which is non-zero, so it reads RED.
        return (value % 2 != 0) ? SignalColor.RED : SignalColor.GREEN;
    }

    /**
     * Returns the value of this <code>OutputValue</code> object.
     */
    public int getValue() {
        return value;
    }

    /**
     * The result is <code>true</code> if and only if the argument is an <code>OutputValue</code> with the same value.
     */
    @Override
    public boolean equals(final Object o) {
        return this == o
                || (o != null) && OutputValue.class == o.getClass()
                && (value == ((OutputValue) o).value);
    }

    /**
     * Returns the value itself as hash code.
     */
    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return "Output value=" + value;
    }

}
