/*
 * Timed wait on a track block that adds elapsed time up to a total and disappears once that total
 * is reached.
 */
package app.railway.control;

public final class Span extends WaitProgress<TrackBlock> {

    private Span(long start, long timestamp, TrackBlock block, StartMode mode) {
        super(start, timestamp, block, mode);
    }

    public static Span create(long start, TrackBlock block, long timestamp) {
        return block != null ? new Span(start, timestamp, block, StartMode.DEFAULT) : null;
    }

    public Span advance(long timestamp) {
        // A span that has not started does not move while its car is still moving.
        if (elapsed == 0 && item.getSpeed() > 0) {
            return this;
        }
        // E.g. elapsed 4000 plus 1500 against a total of 5000 reaches 5500, so the span ends and
        // null is returned.
        long value = elapsed + timestamp;
        if (value >= total) {
            return null;
        }
        return withOffset(value);
    }

    public Span withOffset(long value) {
        // An unchanged offset keeps this instance.
        if (elapsed == value) {
            return this;
        }
        return new Span(total, value, item, status);
    }
}
