/*
 * Lists the device kinds, each with the integer type code the device reports and a display label.
 * forValue looks a code up in a map built once from all constants.
 */
package app.booster;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum DeviceKind implements IntValued<DeviceKind> {

    MANAGER(3, "μCon-Manager"),
    S88MASTER(6, "μCon-S88-Master"),
    UNKNOWN(-1, "???");

    private static final EnumValueMap<DeviceKind> BY_VALUE = EnumValueMap.of(values());

    private final int value;
    private final String label;

    private DeviceKind(int val, String desc) {
        value = val;
        label = desc;
    }

    @Override
    public DeviceKind forValue(int val) {
        // An unmatched code returns the constant forValue was called on, e.g. UNKNOWN.forValue(99)
        // yields UNKNOWN.
        return BY_VALUE.getOrDefault(val, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

}
