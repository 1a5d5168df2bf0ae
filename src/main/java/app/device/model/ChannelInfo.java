package app.device.model;

import app.drawing.Color2;
import app.railway.control.MeasureUnit;

/**
 * Information about a single measurement channel.
 *
 */
public final class ChannelInfo {

    /**
     * The channel number
     */
    private final int id;

    /**
     * The measure unit description
     */
    private final MeasureUnit kind;

    /**
     * The axis label
     */
    private final String label;

    /**
     * The unit symbol
     */
    private final String unit;

    /**
     * The count of decimals to multiply with for fixed values
     */
    private final int decimals;

    /**
     * The multiplier derived from the decimals
     */
    private final float factor;

    /**
     * The minimum value
     */
    private final float minValue;

    /**
     * The maximum value
     */
    private final float maxValue;

    /**
     * The origin or {@code NaN} to use minimum or maximum
     */
    private final float origin;

    /**
     * The value lookup
     */
    private final float[] values;

    /**
     * The list of colors
     */
    private final Color2[] subChannels;

    /**
     * Creates a new info
     *
     * @param id          the channel index, 0 based
     * @param kind        the measure unit description
     * @param label       the channel label
     * @param unit        the measure unit
     * @param decimals    the count of decimals to multiply with for fixed values
     * @param minValue    the minimum value
     * @param maxValue    the maximum value
     * @param origin      the axis origin or {@code NaN}
     * @param values      the lookup values
     * @param subChannels the list of color components
     */
    public ChannelInfo(int id, MeasureUnit kind, String label, String unit, int decimals, float minValue,
                       float maxValue, float origin, float[] values, Color2[] subChannels) {
        // The values and subChannels arrays are stored without copying, so changes the caller
        // makes later show through.
        this.id = id;
        this.kind = kind;
        this.label = label;
        this.unit = unit;
        this.decimals = decimals;
        // factor is 10 to the power of decimals: 2 gives 100 and -1 gives 0.1. Zero skips pow and
        // gives exactly 1.
        this.factor = decimals == 0 ? 1 : (float) Math.pow(10, decimals);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.origin = origin;
        this.values = values;
        this.subChannels = subChannels;
    }

    /**
     * Creates a new info
     *
     * @param id          the channel index, 0 based
     * @param unit        the measure unit
     * @param label       the channel label
     * @param values      the lookup values; the last one is used as maximum
     * @param subChannels the list of color components
     * @return the info with defaults
     */
    public static ChannelInfo create(int id, MeasureUnit unit, String label, float[] values, Color2[] subChannels) {
        // Defaults: no decimals, minimum 0, maximum equal to the last lookup value, and no origin.
        // values must not be empty, or indexing the last element throws.
        return new ChannelInfo(id, unit, label, unit.getUnit(), 0, 0, values[values.length - 1], Float.NaN, values,
                subChannels);
    }

    /**
     * Creates a new info
     *
     * @param id          the channel index, 0 based
     * @param unit        the measure unit
     * @param values      the lookup values; the last one is used as maximum
     * @param subChannels the list of color components
     * @return the info with defaults
     */
    public static ChannelInfo createDefault(int id, MeasureUnit unit, float[] values, Color2[] subChannels) {
        // Same defaults as create, but the label comes from the measure unit.
        return new ChannelInfo(id, unit, unit.getLabel(), unit.getUnit(), 0, 0, values[values.length - 1], Float.NaN,
                values, subChannels);
    }

    /**
     * Converts a value relative to the origin into the display range
     *
     * @param value the input value
     * @return the scaled value, or the input if there is no origin
     */
    public float convert(float value) {
        // Without an origin the value passes through unchanged, even though getOrigin then reports
        // minValue.
        if (Float.isNaN(origin)) {
            return value;
        }

        // Maps origin..top linearly onto min..max. Origin 10, top 110, min 0, max 50 and value 60
        // give r = 0.5 and a result of 25. If top equals origin, the float division gives infinity
        // or NaN instead of throwing.
        float r = (value - origin) / (getTopValue() - origin);
        return minValue + r * (maxValue - minValue);
    }

    /**
     * Returns the count of decimals to multiply with for fixed values.
     *
     * @return the decimals
     */
    public int getDecimals() {
        return decimals;
    }

    /**
     * Returns the sub channel at a given position
     *
     * @param index the position to query
     * @return the color
     */
    public Color2 getSubChannel(int index) {
        // The index is not checked here; out of range throws ArrayIndexOutOfBoundsException.
        return subChannels[index];
    }

    /**
     * Returns the raw value for the given index
     *
     * @param dataIndex the position to query
     * @return the value at that position
     */
    public float getValue(int dataIndex) {
        // The index is not checked here; out of range throws ArrayIndexOutOfBoundsException.
        return values[dataIndex];
    }

    /**
     * Returns the measurement channel number (starting with 0)
     *
     * @return the channel
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the count of sub channel colors to use
     *
     * @return the count of colors
     */
    public int getSubChannelCount() {
        return subChannels.length;
    }

    /**
     * Returns the label to use for the axis
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the last lookup value.
     *
     * @return the maximum raw value to paint
     */
    public float getTopValue() {
        // Throws if the values array is empty.
        return values[values.length - 1];
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            ChannelInfo other = (ChannelInfo) obj;
            // Identity rests on id alone: two infos with the same id but different labels or
            // ranges are equal.
            if (id != other.id) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns the maximum value to display
     *
     * @return the max value
     */
    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Returns the minimum value to display
     *
     * @return the min value
     */
    public float getMinValue() {
        return minValue;
    }

    /**
     * Returns the origin value, or the minimum value if no origin is set
     *
     * @return the origin
     */
    public float getOrigin() {
        // A NaN origin reports minValue, so axis drawing always has a number.
        return Float.isNaN(origin) ? minValue : origin;
    }

    @Override
    public int hashCode() {
        // Uses id only, matching equals.
        return id;
    }

    /**
     * Returns the measure unit description
     *
     * @return the measure unit description
     */
    public MeasureUnit getKind() {
        return kind;
    }

    /**
     * Returns the unit for the value
     *
     * @return the unit
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Returns the count of values in the data
     *
     * @return the count of values
     */
    public int getValueCount() {
        return values.length;
    }

    @Override
    public String toString() {
        return "Channel (" + id + "), " + label + " = " + minValue + " - " + maxValue + " " + unit;
    }

}
