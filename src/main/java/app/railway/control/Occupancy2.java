/*
 * Progress of a segment that records a total value, an elapsed time and a start mode. Each factory
 * returns null when the segment is null.
 */
package app.railway.control;

/**
 * Progress of a segment.
 */
public final class Occupancy2 extends WaitProgress<Segment> {

    private Occupancy2(final long value, final long elapsed, final Segment item, final StartMode status) {
        super(value, elapsed, item, status);
    }

    public static Occupancy2 forDuration(final Segment item, final long elapsed) {
        // Starts with a total of zero and the given elapsed time; a null segment gives null rather
        // than an object.
        return (item != null) ? new Occupancy2(0, elapsed, item, StartMode.DEFAULT) : null;
    }

    public static Occupancy2 forBlock(final long value, final Segment item) {
        // Starts with the given total and zero elapsed.
        return (item != null) ? new Occupancy2(value, 0, item, StartMode.DEFAULT) : null;
    }

    public static Occupancy2 forBlockWithTime(final long value, final Segment item, final long elapsed, final StartMode status) {
        return (item != null) ? new Occupancy2(value, elapsed, item, status) : null;
    }

    public Occupancy2 withStart(final long elapsed) {
        // Returns the same instance when the elapsed time is unchanged; otherwise it copies total,
        // item and status into a new object.
        if (this.elapsed == elapsed) return this;
        return new Occupancy2(total, elapsed, item, status);
    }

}
