/*
 * Duration units holding their size in seconds, converting between units by scaling through
 * seconds and printing as their symbol.
 */
package app.util;

public enum DurationUnit implements FloatFunction
{
    MS(0.001, "ms"),
    S60(1.0 / 60.0, "/60 s"),
    S(1.0, "s"),
    M(60.0, "m"),
    H(60.0 * 60.0, "h");

    public static final DurationUnit BASE = DurationUnit.S;

    private final double factor;

    private final String symbol;

    DurationUnit(double factor, String symbol)
    {
        this.factor = factor;
        this.symbol = symbol;
    }

    /**
     * Multiplies by this unit's seconds and divides by the target's, e.g. 90 seconds to minutes
     * gives 90*1/60 = 1.5; the same unit returns the value unchanged.
     */
    public float convert(final DurationUnit other, float value)
    {
        if (this != other)
            value = (float) ((value * this.factor) / other.factor);

        return value;
    }

    /**
     * Converts this value to {@link DurationUnit#BASE} duration
     *
     * @param value Input value
     * @return Converted value
     */
    @Override
    public float apply(float value)
    {
        return this.convert(BASE, value);
    }

    @Override
    public String toString()
    {
        return this.symbol;
    }
}
