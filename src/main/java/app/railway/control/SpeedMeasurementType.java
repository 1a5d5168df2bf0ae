/*
 * Lists the speed measurement kinds with codes 1 to 3 and translated labels; DUO and CENTER share
 * a grouping predicate.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

public enum SpeedMeasurementType implements IntValued<SpeedMeasurementType> {
    DEVICE(1, "interface.device"),
    DUO(2, "speed.measurements.type.duo"),
    CENTER(3, "speed.measurements.type.center");

    /**
     * The code map is built once from all constants.
     */
    private static final EnumValueMap<SpeedMeasurementType> byValue = EnumValueMap.of(values());

    private final int value;
    private final String label;

    private SpeedMeasurementType(int value, String name) {
        this.value = value;
        label = Messages.translate(name);
    }

    public SpeedMeasurementType forValue(int value) {
        // An unknown code returns the constant this is called on, e.g. DUO.forValue(9) gives DUO.
        return byValue.getOrDefault(value, this);
    }

    public int getValue() {
        return value;
    }

    public String toString() {
        return label;
    }

    public boolean isDuoOrCenter() {
        return this == DUO || this == CENTER;
    }

}
