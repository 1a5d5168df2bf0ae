/*
 * Enumerates accessory states, each with a numeric code and a label translated from a message key
 * when the constant is created; forValue maps codes back through a shared lookup.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * List of accessory states.
 */
public enum AccessoryState4 implements ValueEnum<AccessoryState4> {
    SET_ALWAYS(0, "accessory.state.always"),
    RESET(1, "accessory.reset.always"),
    FEEDBACK(2, "accessory.state.feedback"),
    ADDR_DUPLICATE(3, "accessory.address.duplicate"),
    SHARED(4, "signal.shared"),
    MANUAL(5, "turnout.manual"),
    PROGRAMMED(6, "turntable.programmed");

    private static final EnumValueMap<AccessoryState4> lookup = EnumValueMap.of(values());

    private final int code;
    private final String label;

    AccessoryState4(final int code, final String text) {
        this.code = code;
        // The key is translated once here, so toString returns the text in the language active
        // when the enum was loaded.
        label = Messages.translate(text);
    }

    @Override
    public AccessoryState4 forValue(final int value) {
        // Any code outside 0 to 6, for example 7 or -1, gives PROGRAMMED.
        return lookup.getOrDefault(value, PROGRAMMED);
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
