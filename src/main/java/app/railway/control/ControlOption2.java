/*
 * Defines the general control options as the int codes 0 and 1, each with display text translated
 * once from a message key when the constant is built.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum ControlOption2 implements ValueEnum<ControlOption2> {
    SET_ACCESSORY_ALWAYS(0, "control.option.accessory.always"),
    RESET_TURNOUTS(1, "control.option.turnouts.reset");

    private static final EnumValueMap<ControlOption2> lookup = EnumValueMap.of(values());
    private final int value;
    private final String text;

    ControlOption2(int value, String key) {
        this.value = value;
        this.text = Messages.translate(key);
    }

    @Override
    public ControlOption2 forValue(int value) {
        // A code with no constant, such as 2, falls back to SET_ACCESSORY_ALWAYS.
        return lookup.getOrDefault(value, SET_ACCESSORY_ALWAYS);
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
