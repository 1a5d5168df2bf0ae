/*
 * Maps the integer codes 0 and 1 to detection kinds with translated labels, resolving codes
 * through a value map built from all constants.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.Messages;

public enum DetectionType implements ValueEnum<DetectionType> {
    DETECTED(0, "vehicle.detected"),
    SHUTTLE(1, "train.shuttle");

    private static final EnumValueMap<DetectionType> byValue = EnumValueMap.of(values());

    private final int value;
    private final String name;

    private DetectionType(int value, String name) {
        this.value = value;
        this.name = Messages.translate(name);
    }

    /**
     * A code with no constant, such as 5, falls back to DETECTED.
     */
    public DetectionType forValue(int value) {
        return byValue.getOrDefault(value, DETECTED);
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return name;
    }
}
