/*
 * Defines the car control options as int-coded constants whose display text is translated once
 * from a message key, when the constant is built.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum CarOption implements ValueEnum<CarOption> {
    STRICT_FEEDBACKS(0, "car.control.option.strict.feedback");

    private static final EnumValueMap<CarOption> lookup = EnumValueMap.of(values());
    private final int value;
    private final String text;

    CarOption(int value, String key) {
        this.value = value;
        this.text = Messages.translate(key);
    }

    @Override
    public CarOption forValue(int value) {
        // Codes missing from the lookup fall back to STRICT_FEEDBACKS, the only constant.
        return lookup.getOrDefault(value, STRICT_FEEDBACKS);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }

}
