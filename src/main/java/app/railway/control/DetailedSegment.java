/*
 * Segment that adds a FunctionEvent detail to the source and length held by WeakRefItem. Two
 * segments match in sameAs only when the base fields match and the details report isSameAs, and
 * the hash mixes both parts.
 */
package app.railway.control;

public abstract class DetailedSegment<T extends SpeedSource> extends WeakRefItem<T> {
    private final FunctionEvent detail;

    protected DetailedSegment(T source, FunctionEvent detail, int length) {
        super(source, length);
        this.detail = detail;
    }

    protected boolean sameAs(DetailedSegment<?> other) {
        return super.sameAs(other) && this.detail.isSameAs(other.detail);
    }

    public final FunctionEvent getDetail() {
        return this.detail;
    }

    public int hashCode() {
        return super.hashCode() * 31 + this.detail.hashCode();
    }
}
