/*
 * Controlled element that also carries a group state type, which isSameAs and hashCode include
 * alongside the base element's check and hash.
 */
package app.railway.control;

public abstract class TypedTrackElement<T extends SpeedSource, G extends Edge> extends ControlledElement<T, G> {

    private final GroupState type;

    public TypedTrackElement(T item, G edge, GroupSide side, GroupState state) {
        super(item, edge, side);
        type = state;
    }

    /**
     * The types are compared by reference.
     */
    protected final boolean isSameAs(TypedTrackElement<?, ?> other) {
        return sameAs(other) && type == other.type;
    }

    public final GroupState getType() {
        return type;
    }

    public int hashCode() {
        return super.hashCode() * 31 + type.hashCode();
    }
}
