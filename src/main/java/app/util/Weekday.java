/*
 * Days of the week, Monday to Sunday with indexes 0 to 6. bitMask gives 1 << index, e.g. 16 for
 * FRIDAY, which DaySet combines into its mask. Each label is translated once, while the constants
 * are built, from the key "week." plus the lower-case name, such as "week.friday", and toString
 * returns that label instead of the name.
 */
package app.util;

import java.util.Set;

public enum Weekday implements IntValued<Weekday> {
    MONDAY(0),
    TUESDAY(1),
    WEDNESDAY(2),
    THURSDAY(3),
    FRIDAY(4),
    SATURDAY(5),
    SUNDAY(6);
    
    private static final EnumValueMap<Weekday> lookup = EnumValueMap.of(values());
    private final int index;
    private final String label;

    private Weekday(int index) {
        this.index = index;
        this.label = Messages.translate("week." + name().toLowerCase());
    }

    public static final Weekday of(int i) {
        // MONDAY is the default passed for indexes outside the map.
        return lookup.getOrDefault(i, MONDAY);
    }

    public static Set<Weekday> all() {
        return lookup.getMap();
    }

    public int bitMask() {
        return 1 << this.index;
    }

    @Override
    public int getValue() {
        return this.index;
    }

    @Override
    public Weekday forValue(int i) {
        return lookup.getOrDefault(i, this);
    }

    @Override
    public String toString() {
        return this.label;
    }

    public String getLabel() {
        return this.label;
    }
}
