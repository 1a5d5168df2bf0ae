package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * Measured quantities. The codes fall into ranges that the kind checks rely on: 1..9 voltage,
 * 10..19 current, 20..29 temperature, and 0 for NONE.
 */
public enum MeasureUnit implements IntValued<MeasureUnit> {
    /** Undefined measure, no sensor. */
    NONE(0, "-", "?", "2.2"),
    /** Voltage measurement. */
    VOLTAGE(1, Messages.translate("interface.device.voltage"), "V", "2.1"),
    /** Voltage on the supply rail. */
    VOLTAGE_SUPPLY(2, Messages.translate("interface.device.voltage.supply"), "V", "2.1"),
    /** Voltage on the track rail. */
    VOLTAGE_TRACK(3, Messages.translate("interface.device.voltage.track"), "V", "2.1"),
    /** Generic current measurement. */
    CURRENT(10, Messages.translate("interface.device.current"), "A", "1.3"),
    /** Filtered current measurement. */
    CURRENT_FILTERED(11, Messages.translate("interface.device.current.filtered"), "A", "1.3"),
    /** Current on the main track. */
    CURRENT_MAIN(12, Messages.translate("interface.device.track.main"), "A", "1.3"),
    /** Current on the booster track. */
    CURRENT_BOOSTER(13, Messages.translate("interface.device.track.booster"), "A", "1.3"),
    /** Current on the programming track. */
    CURRENT_PROGRAM(14, Messages.translate("interface.device.track.program"), "A", "1.3"),
    /** Temperature sensor. */
    TEMPERATURE(20, Messages.translate("interface.device.temperature"), "C", "3.1");

    /**
     * Maps codes to constants for forValue, so every constant needs a distinct code.
     */
    private static final EnumValueMap<MeasureUnit> lookup = EnumValueMap.of(values());

    private final int value;

    private final String label;

    private final String unit;

    private final String format;

    MeasureUnit(int value, String label, String unit, String formatVersion) {
        this.value = value;
        this.label = label;
        this.unit = unit;
        // Builds a printf pattern from the width.precision spec and the unit. For example, "1.3"
        // with "A" gives "%1.3f A", so 0.5f prints as "0.500 A".
        this.format = "%" + formatVersion + "f " + unit;
    }

    /** Is this measure a current value.
     *
     * @return true if this measure is a current value. */
    public boolean isCurrent() {
        // This works only on the numeric codes, so a new current constant must take a code from 10
        // to 19.
        return value >= 10 && value < 20;
    }

    /** Is this measure read from a sensor.
     *
     * @return true if this measure is read from a sensor. */
    public boolean hasSensor() {
        return this != NONE;
    }

    /** Is this measure a temperature value.
     *
     * @return true if this measure is a temperature value. */
    public boolean isTemperature() {
        // A new temperature constant must take a code from 20 to 29, or it is not recognised.
        return value >= 20 && value < 30;
    }

    public String getUnit() {
        return unit;
    }

    /** Is this measure a voltage value.
     *
     * @return true if this measure is a voltage value. */
    public boolean isVoltage() {
        // The lower bound excludes 0, so NONE never counts as a voltage.
        return value > 0 && value < 10;
    }

    @Override
    public MeasureUnit forValue(int value) {
        // An unknown code returns the constant this is called on rather than NONE.
        return lookup.getOrDefault(value, this);
    }

    /** Get value code.
     *
     * @return value. */
    @Override
    public int getValue() {
        return value;
    }

    /** Format value to string.
     *
     * @param value input value.
     * @return formatted value as string. */
    public String format(float value) {
        // NaN means no reading. It prints a placeholder with the unit instead of "NaN".
        return Float.isNaN(value) ? "-.- " + unit : String.format(format, value);
    }

    @Override
    public String toString() {
        return label + " (" + unit + ")";
    }

    /** Get label.
     *
     * @return label. */
    public String getLabel() {
        return label;
    }
}
