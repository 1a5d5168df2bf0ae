package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;

/** Categories (groups) of the device types. */
public enum DeviceCategory implements IntValued<DeviceCategory> {
    /** Track devices. */
    TRACK(1),
    /** Programming track devices. */
    PROGRAM(2),
    /** Booster devices. */
    BOOSTER(10),
    /** Feedback devices. */
    FEEDBACK(20),
    /** Input devices. */
    INPUT(21),
    /** Position devices. */
    POSITION(22),
    /** Accessory devices. */
    ACCESSORY(30),
    /** Switch devices. */
    SWITCH(31),
    /** Hub devices. */
    HUB(40),
    /** Unknown type. */
    UNKNOWN(0);

    /**
     * Maps codes to constants, so codes must stay distinct.
     */
    private static final EnumValueMap<DeviceCategory> lookup = EnumValueMap.of(values());

    private final int value;

    DeviceCategory(int value) {
        this.value = value;
    }

    @Override
    public DeviceCategory forValue(int value) {
        // Any unknown code maps to UNKNOWN, whichever constant this is called on.
        return lookup.getOrDefault(value, UNKNOWN);
    }

    @Override
    public int getValue() {
        return value;
    }

    /** Get value with the high bit set for categories 20..39, otherwise 0. */
    public int getCategoryFlag() {
        // Only codes 20..39 (feedback to switch) get bit 7 set. For example, FEEDBACK 20 gives 148
        // and SWITCH 31 gives 159. HUB (40) and the other categories give 0.
        return value >= 20 && value < 40 ? value | 128 : 0;
    }
}
