package app.railway.control;

import app.util.Comparisons;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Speed table indexed by step. Only indices from start to end belong to the profile, and speedAt
 * reads every other index as zero.
 */
public final class SpeedProfile
{
    private static final Logger logger = Logger.getLogger(SpeedProfile.class.getName());

    private final float[] speeds;
    private final int     start;
    private final int     end;

    private SpeedProfile(float[] speeds, int start, int end) {
        this.speeds = speeds;
        this.start = start;
        this.end = end;
    }

    /** Create new linear speed profile rising up to the given speed over the given length. */
    public static SpeedProfile linear(float startSpeed, int length) {
        // Index 0 stays zero, so the profile starts at 1. For example, startSpeed 30 and length 3
        // give 0, 10, 20, 30.
        float[] rampArray = new float[length + 1];
        for (int i = 0; i < length; ++i)
            rampArray[i + 1] = startSpeed * (i + 1) / length;
        return new SpeedProfile(rampArray, 1, length);
    }

    /**
     * Generate new profile from given one that has exactly the given length.
     */
    public static SpeedProfile resample(SpeedProfile old, int length) {
        if (old == null)
            return null;

        int oldLength = old.length();
        // A profile of length n holds n + 1 entries, so a matching one is returned unchanged.
        if (oldLength == length + 1)
            return old;

        // From here oldLength counts steps, not entries. With fewer old steps the old points are
        // spread out and the gaps interpolated; otherwise old speeds are picked at rounded
        // positions.
        --oldLength;
        if (oldLength < length)
            return remap(rampArray(oldLength, length), old, length);
        else
            return applyProfile(rampArray(length, oldLength), old);
    }

    /**
     * Create new speed profile from array. Array values have to be sorted in ascending
     * order and the first positive element identifies the start position of the speed
     * profile. Array values before the start position have to be zero.
     */
    public static SpeedProfile fromArray(float[] array) {
        if (array == null)
            return null;

        int end = lastPositiveIndex(array);
        if (end < 0)
            return null;

        int start = firstPositiveIndex(array);
        return new SpeedProfile(array, start, end);
    }

    // #########################
    // ## Internal UTILITÄTEN ##
    // #########################

    // Map faster speed to new speed profile
    private static SpeedProfile applyProfile(float[] fast, SpeedProfile slow) {
        if (fast == null)
            return null;

        float[] array = new float[fast.length];
        // Each entry of fast is a position in the old profile, rounded to the nearest index.
        // Indices outside the old start and end give zero.
        for (int i = 0; i < fast.length; i++)
            array[i] = slow.speedAt(Math.round(fast[i]));
        return fromArray(array);
    }

    // Create new array to map slow speeds to new high resolution profile
    private static SpeedProfile remap(float[] fast, SpeedProfile slow, int length) {
        if (fast == null)
            return null;

        float[] array = new float[length + 1];
        // For example, oldLength 2 and length 4 give the positions 0, 2, 4. Only indices 0, 2 and
        // 4 are set, and fromPoints fills 1 and 3 by interpolation.
        for (int i = 0; i < fast.length; i++)
            array[Math.round(fast[i])] = slow.speedAt(i);
        return fromPoints(array);
    }

    // Create array having the given length with the points of a ramp to the target speed value
    private static final float[] rampArray(int length, int toSpeed) {
        float[] rampArray = new float[length + 1];

        rampArray[0] = 0;
        // The step may be fractional. For example, length 4 and toSpeed 10 give 0, 2.5, 5, 7.5,
        // 10.
        float speedDiff = (float) toSpeed / length;
        for (int i = 1; i <= length; ++i)
            rampArray[i] = i * speedDiff;

        return rampArray;
    }

    /**
     * Create new speed profile from points. Gaps of non-positive values between positive
     * values are filled with linearly interpolated values. Unsorted positive values are
     * sorted.
     */
    public static SpeedProfile fromPoints(float...points) {
        // The given array is changed in place, with gaps filled and the range sorted, and it is
        // kept as the profile's table.
        if (points == null)
            return null;

        int length = points.length;
        // find end and start and mark array unsorted if decreasing sequence found
        int start = -1;
        float lastSpeed = 0;
        int end = -1, offset = 0;
        boolean unsorted = false;
        for (int i = 0; i < length; i++) {
            float currentSpeed = points[i];
            if (currentSpeed > 0.0f) {
                // Order is checked only among positive values, so leading zeros never mark the
                // array unsorted.
                if (currentSpeed < lastSpeed)
                    unsorted = true;
                lastSpeed = currentSpeed;
                if (start < 0) {
                    start = i;
                } else {
                    // dist counts the indices since the previous positive value. For example, 0,
                    // 4, 0, 0, 10 gives dist 3 and step 2, filling 6 and 8. The last write repeats
                    // the current value.
                    int dist = i - offset;
                    // fill the gap since the previous positive value
                    if (dist > 1) {
                        float startSpeed = points[offset];
                        float speedIncrement = (currentSpeed - startSpeed) / dist;
                        for (int j = 1, k = offset + 1; j <= dist; ++j, ++k)
                            points[k] = startSpeed + j * speedIncrement;
                    }
                }
                offset = i;
                end = i;
            }
        }
        if (end < 0)
            return null;

        // Only start to end is sorted, so the zeros before start stay in front.
        if (unsorted && start < end) {
            Arrays.sort(points, start, end + 1);
            logger.fine("Speed info sorted");
        }

        return new SpeedProfile(points, start, end);
    }

    // ##########################
    // ## Überprüfungsverfahren ##
    // ##########################

    private static int lastPositiveIndex(float[] array) {
        // Index 0 is never inspected, so an array positive only at index 0 yields -1 and fromArray
        // returns null.
        for (int i = array.length - 1; i > 0; --i)
            if (array[i] > 0)
                return i;
        return -1;
    }

    private static int firstPositiveIndex(float[] array) {
        for (int i = 1, length = array.length; i < length; i++)
            if (array[i] > 0)
                return i;
        return -1;
    }

    // #########################
    // ## Externe Zugriffsverfahren ##
    // #########################

    /** Get the speed at the given index, zero outside of the profile. */
    public float speedAt(final int index) {
        return index < start || index > end ? 0 : speeds[index];
    }

    /** Returns the number of elements available, last index is length - 1. */
    public int length() {
        return speeds.length;
    }

    /**
     * Returns the index of the entry having the highest value not above the given speed, or
     * the next index if its value exceeds the speed by at most maxDelta and is closer than
     * the lower one. The result is limited to the start and end index of the profile.
     */
    public int findIndex(final float speed, final float maxDelta) {
        float[] speeds = this.speeds;
        // Speed 0 returns index 0 directly, even below start. The binary search needs ascending
        // values between start and end.
        int searchIndex = speed == 0 ? 0 : Arrays.binarySearch(speeds, start, end + 1, speed);
        if (searchIndex < 0) {
            // A miss returns -(insertion point) - 1, so this yields the entry just below the
            // speed.
            searchIndex = -searchIndex - 2;
            if (searchIndex < start)
                // limit search result to first position
                return start;

            if (searchIndex >= end)
                // limit search result to the end of profile
                return end;

            int nextIndex = searchIndex + 1;
            float nextDelta = speeds[nextIndex] - speed;
            // The upper entry wins only if it is strictly closer and within maxDelta. For example,
            // with entries 10 and 20, speed 18 and maxDelta 5, the delta 2 beats 8 and the upper
            // index is taken.
            if (nextDelta > 0.0f && nextDelta <= maxDelta && nextDelta < speed - speeds[searchIndex])
                searchIndex = nextIndex;
        }
        return searchIndex;
    }

    /** Returns the maximum speed value. */
    public float maxSpeed() {
        // Relies on ascending order, so the entry at end is the highest.
        return speeds[end];
    }

    public int getStart() {
        return start;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SpeedProfile))
            return false;
        SpeedProfile other = (SpeedProfile) o;
        // Compares the whole arrays, including entries outside start and end.
        return start == other.start && end == other.end && Comparisons.arraysEqualFloat(speeds, other.speeds);
    }

    @Override
    public int hashCode() {
        int value = 13;
        for (int i = 0; i < speeds.length; i++)
            value ^= Float.floatToIntBits(speeds[i]);
        return value;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Speeds (").append(start).append('-').append(end).append(") ");
        for (int i = 0; i < speeds.length; i++)
            buffer.append(' ').append(speeds[i]).append('(').append(i).append(')');
        return buffer.toString();
    }

}
