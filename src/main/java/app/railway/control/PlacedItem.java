package app.railway.control;

/**
 * Item that refers to a source object together with a position.
 *
 * @param <T> The type of object contained in this placed item.
 */
public abstract class PlacedItem<T extends SpeedSource> extends WeakRefItem<T> {
    /**
     * The position is fixed at construction and is part of the hash code.
     */
    private final ScheduledValue position;

    protected PlacedItem(final T source, final ScheduledValue position, final int index) {
        super(source, index);
        this.position = position;
    }

    protected boolean sameAs(final PlacedItem<?> other) {
        // The base comparison is the inherited one.
        return super.sameAs(other) && position.isSameAs(other.position);
    }

    public final ScheduledValue getPosition() {
        return position;
    }

    @Override
    public int hashCode() {
        // For example, a super hash of 7 and a position hash of 3 give 31 * 7 + 3 = 220.
        return 31 * super.hashCode() + position.hashCode();
    }

}
