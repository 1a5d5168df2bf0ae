/*
 * Enumerates train type options with translated labels; the single constant PLATFORM_ALIGN has
 * code 0.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * List of train options.
 */
public enum TrainTypeOption implements ValueEnum<TrainTypeOption> {
    PLATFORM_ALIGN(0, "train.type.option.platform.align");

    private final static EnumValueMap<TrainTypeOption> lookup = EnumValueMap.of(values());

    private final int code;
    private final String label;

    TrainTypeOption(final int code, final String text) {
        this.code = code;
        // Translated once when the constant is created.
        label = Messages.translate(text);
    }

    @Override
    public TrainTypeOption forValue(final int value) {
        // Any code returns PLATFORM_ALIGN, because it is both the only entry and the fallback.
        return lookup.getOrDefault(value, PLATFORM_ALIGN);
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
