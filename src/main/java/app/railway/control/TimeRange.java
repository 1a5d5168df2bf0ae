/*
 * Holds an immutable span of seconds within one day, checked when it is created, and tests times
 * against it, including spans that wrap past midnight. It prints itself as two times joined by a
 * dash.
 */
package app.railway.control;

import app.util.TimeFormat;

public final class TimeRange {
    /**
     * Holds the start second despite its name.
     */
    private final int getStart;
    private final int end;

    private TimeRange(int start, int end) {
        getStart = start;
        this.end = end;
    }

    public static TimeRange of(int start, int end) {
        // Both ends must lie in 0 to SECONDS_PER_DAY - 1, and the end may be earlier than the
        // start.
        if (start < 0 || end < 0 || start >= Clock.SECONDS_PER_DAY || end >= Clock.SECONDS_PER_DAY)
            throw new IllegalArgumentException("start/end should be withing the day");
        return new TimeRange(start, end);
    }

    public static TimeRange parse(String from, String to) {
        return of(TimeFormat.parseTime(from), TimeFormat.parseTime(to));
    }

    public int getEnd() {
        return end;
    }

    public void appendTo(StringBuilder b) {
        TimeFormat.appendTime(b, getStart);
        b.append(" - ");
        TimeFormat.appendTime(b, end);
    }

    public boolean contains(int time) {
        // A start after the end wraps around: 79200 to 21600 contains 3600 and 80000 but not
        // 40000. Equal ends also take this branch, and such a range contains every time.
        if (getStart < end) return getStart <= time && time <= end;
        else return time <= end || time >= getStart;
    }

    public boolean equalsRange(TimeRange other) {
        return getStart == other.getStart && end == other.end;
    }

    public int getStart() {
        return getStart;
    }

    @Override
    public boolean equals(Object o) {
        return o == this ||
                (o != null && TimeRange.class == o.getClass() && equalsRange((TimeRange) o));
    }

    @Override
    public int hashCode() {
        // Equal ranges hash alike, and a range collides with its reversal.
        return getStart ^ end;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(20);
        appendTo(b);
        return b.toString();
    }
}
