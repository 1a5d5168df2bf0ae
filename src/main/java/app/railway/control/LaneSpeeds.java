/*
 * Immutable list of speed points, each a position and the limit from that position onward. speedAt
 * walks the points in order and keeps the last limit whose position lies at or below the query.
 * The factories return the shared EMPTY when there are no points, and equality compares list
 * contents.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Iterator;
import java.util.List;

/**
 * Speed limits of a lane, given as points of position and maximum speed.
 */
public final class LaneSpeeds implements Iterable<SpeedPoint> {

    static private final ImmutableList2<SpeedPoint> EMPTY_SPEEDS = ImmutableList2.empty();

    public static final LaneSpeeds    EMPTY         = new LaneSpeeds(EMPTY_SPEEDS);

    /**
     * DEFAULT is a single point at position 0 with limit 50.
     */
    public static final LaneSpeeds    DEFAULT       = constant(50f);

    private final ImmutableList2<SpeedPoint> points;

    private LaneSpeeds(ImmutableList2<SpeedPoint> points) {
        this.points = points;
    }

    /** Create marker lane from constant speed value. */
    public static final LaneSpeeds constant(float speed) {
        // A zero speed yields EMPTY, so speedAt then returns 0 everywhere.
        if (speed == 0)
            return EMPTY;
        ImmutableList2<SpeedPoint> list = ImmutableList2.of(SpeedPoint.of(0, speed));
        return new LaneSpeeds(list);
    }

    public static final LaneSpeeds ofList(List<SpeedPoint> points) {
        if (points == null || points.isEmpty())
            return EMPTY;
        // Points are copied as given and not sorted. speedAt relies on ascending positions because
        // it stops at the first point beyond the query.
        ImmutableList2<SpeedPoint> list = ImmutableList2.copyOf(points);
        return new LaneSpeeds(list);
    }

    public static final LaneSpeeds ofPoints(SpeedPoint...points) {
        if (points.length == 0)
            return EMPTY;
        ImmutableList2<SpeedPoint> list = ImmutableList2.of(points);
        return new LaneSpeeds(list);
    }

    public ImmutableList2<SpeedPoint> getPoints() {
        return points;
    }

    /** Get maximum speed that is allowed to enter the given position.
     * Returns zero below the first marker. */
    public float speedAt(float position) {
        float result = 0f;
        for (SpeedPoint marker : points) {
            // Example with points (0,50) and (100,30): position 120 passes both and returns 30,
            // position 50 stops at the second and returns 50, and position -1 stops at once and
            // returns 0.
            if (position < marker.getPosition())
                break;
            result = marker.getMaxSpeed();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || LaneSpeeds.class != o.getClass())
            return false;
        LaneSpeeds other = (LaneSpeeds) o;
        // Compares element by element rather than by list identity.
        return points.contentEquals(other.points);
    }

    @Override
    public int hashCode() {
        return points.hashCode();
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    @Override
    public Iterator<SpeedPoint> iterator() {
        return points.iterator();
    }

    @Override
    public String toString() {
        return "Lane speeds: =" + points;
    }

}
