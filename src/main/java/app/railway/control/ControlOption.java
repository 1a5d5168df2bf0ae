package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

/**
 * Control options with fixed integer codes and translated display text; forValue maps a code back
 * to its constant through a lookup table built from all values.
 */
public enum ControlOption implements ValueEnum<ControlOption>
{
    DETECT_GHOST(0, "train.control.option.detect.ghost"),
    ZOMBIE_IN_RESERVED(1, "train.control.option.zombie.reserved"),
    NON_ARRIVAL(2, "train.control.option.detect.non.arrival");

    private final static EnumValueMap<ControlOption> lookup = EnumValueMap.of(values());

    private final int    value;
    private final String text;

    private ControlOption(int value, String key) {
        this.value = value;
        text = Messages.translate(key);
    }

    @Override
    public ControlOption forValue(int key) {
        // An unknown code, such as 7, falls back to DETECT_GHOST rather than returning null.
        return lookup.getOrDefault(key, DETECT_GHOST);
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
