/*
 * Immutable set of weekdays stored as a seven-bit mask in which each Weekday owns the bit of its
 * bitMask. parse reads either a seven-character mask or text naming days, and of wraps the bits,
 * reusing ALL when all seven are set. Rendering walks Weekday.all() and tests each day's bit, and
 * equality and hashing use the bits alone.
 */
package app.util;

public final class DaySet {
    /**
     * 127 sets bits 0 to 6, one per weekday.
     */
    public static final DaySet ALL = new DaySet(127);
    private final int bits;

    private DaySet(int bits) {
        this.bits = bits;
    }

    public static final DaySet of(int i) {
        // Shares the ALL instance for 127; any other value, including 0 for no days, gets a new
        // object.
        return i == ALL.bits ? ALL : new DaySet(i);
    }

    // Accepts either a 7-character mask ('-' or ' ' marks an unset day) or text containing day names.
    public static final DaySet parse(String str) {
        int i;
        if (str == null || str.isEmpty()) {
            return ALL;
        }
        i = str.length();
        // Text mode: e.g. "Monday,Friday" (length 13) upper-cases to "MONDAY,FRIDAY", matching
        // MONDAY (1) and FRIDAY (16) for 17; text with no day name yields 0, not ALL.
        if (i != 7 || str.contains("day")) {
            i = 0;
            str = str.toUpperCase();
            for (Weekday weekday : Weekday.all()) {
                if (str.contains(weekday.name())) {
                    i = weekday.bitMask() | i;
                }
            }
        } else {
            i = 0;
            // Mask mode: character n maps to bit n, e.g. "MT-T---" sets bits 0, 1 and 3 for 11.
            for (int day = 0; day < 7; day++) {
                char charAt = str.charAt(day);
                if (!(charAt == '-' || charAt == ' ')) {
                    i |= 1 << day;
                }
            }
        }
        return of(i);
    }

    public String toDayString() {
        StringBuilder stringBuilder = new StringBuilder(7);
        appendDays(stringBuilder, false);
        return stringBuilder.toString();
    }

    public void appendDays(StringBuilder stringBuilder, boolean useLabels) {
        for (Weekday weekday : Weekday.all()) {
            stringBuilder.append((this.bits & weekday.bitMask()) != 0 ? Character.toLowerCase((useLabels ? weekday.getLabel() : weekday.name()).charAt(0)) : '-');
        }
    }

    public boolean contains(Weekday weekday) {
        return (this.bits & weekday.bitMask()) != 0;
    }

    public int getBits() {
        return this.bits;
    }

    public boolean isAll() {
        return this.bits == 127;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (DaySet.class != obj.getClass()) {
            return false;
        }
        DaySet daySet = (DaySet) obj;
        return this.bits == daySet.bits;
    }

    @Override
    public int hashCode() {
        return this.bits;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (Weekday weekday : Weekday.all()) {
            if ((this.bits & weekday.bitMask()) != 0) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append(weekday);
            }
        }
        return stringBuilder.toString();
    }
}
