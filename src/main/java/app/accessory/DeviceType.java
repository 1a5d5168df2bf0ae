/*
 * Names the LoDi device types with their numeric identifiers and display labels. DeviceBase
 * compares the first payload byte of an INFO response with getValue() of the session's type and
 * fails on a mismatch.
 */
package app.accessory;

import app.util.EnumValueMap;
import app.util.IntValued;

/**
 * Enumeration for accessory devices:
 */
public enum DeviceType implements IntValued<DeviceType> {

    /** The REKTOR device. */
    REKTOR(3, "LoDi-Rektor"), 
    SC(9, "Shift-Commander"), 
    S88C(10, "S88-Commander"), 
    UNKNOWN(-1, "???");

    /** Enum lookup. */
    private static final EnumValueMap<DeviceType> lookup = EnumValueMap.of(values());

    private final int value;

    private final String label;

    DeviceType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * An unlisted value returns the receiver, so SC.forValue(4) gives SC.
     */
    @Override
    public DeviceType forValue(int value) {
        return lookup.getOrDefault(value, this);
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
