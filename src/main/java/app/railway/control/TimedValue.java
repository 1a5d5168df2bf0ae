/*
 * Immutable integer state with a timestamp, where timestamp 0 means none and any nonzero value
 * counts as on. Factories reuse the shared ON and OFF constants for values 1 and 0 whenever no
 * timestamp is given, and create new instances otherwise.
 */
package app.railway.control;

/**
 * Groups a state value with a timestamp.
 */
public final class TimedValue {

    public static int ON_VALUE = 1, OFF_VALUE = 0;

    public static TimedValue ON = new TimedValue(ON_VALUE, 0), OFF = new TimedValue(OFF_VALUE, 0);

    private final int value;
    private final long timestamp;

    private TimedValue(int value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public static TimedValue fromValue(int trackValue) {
        if (trackValue == OFF_VALUE) {
            return OFF;
        }
        if (trackValue == ON_VALUE) {
            return ON;
        }
        return new TimedValue(trackValue, 0);
    }

    /**
     * The constants are reused only with timestamp 0; e.g. value 1 at timestamp 500 makes a new
     * instance.
     */
    public static TimedValue fromValueAt(int trackValue, long timestamp) {
        if (timestamp == 0) {
            if (trackValue == OFF_VALUE) {
                return OFF;
            }
            if (trackValue == ON_VALUE) {
                return ON;
            }
        }
        return new TimedValue(trackValue, timestamp);
    }

    public static TimedValue fromFlag(boolean on) {
        return on ? ON : OFF;
    }

    public static TimedValue fromFlagAt(boolean on, long timestamp) {
        // Always a new instance, even at timestamp 0.
        return new TimedValue(on ? ON_VALUE : OFF_VALUE, timestamp);
    }

    public static TimedValue fromValueNow(int trackValue) {
        return new TimedValue(trackValue, System.currentTimeMillis());
    }

    public static TimedValue fromFlagNow(boolean on) {
        return fromValueNow(on ? ON_VALUE : OFF_VALUE);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Compares values only, ignoring timestamps.
     */
    public boolean sameValue(TimedValue next) {
        return value == next.value;
    }

    public int getValue() {
        return value;
    }

    /**
     * E.g. value 1 xor track value 1 gives 0; without a timestamp that returns OFF, and with one
     * the timestamp is kept on a new instance.
     */
    public TimedValue xorWith(int trackValue) {
        int val = trackValue ^ value;
        if (hasTimestamp()) {
            return new TimedValue(val, timestamp);
        }
        return fromValue(val);
    }

    public boolean hasTimestamp() {
        return timestamp != 0;
    }

    public boolean isOn() {
        // E.g. value 2 counts as on.
        return value != 0;
    }

    public String toString() {
        return "Value=" + getValue();
    }
}
