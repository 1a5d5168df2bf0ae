/*
 * Immutable record of a state change on one side of a group. Equality requires the exact class,
 * compares the group by identity and the side by reference, and compares the state with equals.
 */
package app.railway.control;

public class GroupChange<G extends Edge> {

    private final G           group;
    private final GroupSide   side;
    private final GroupState  state;

    public GroupChange(G group, GroupSide side, GroupState state) {
        this.group = group;
        this.side = side;
        this.state = state;
    }

    public final G getGroup() {
        return group;
    }

    public final boolean sameAs(GroupChange<?> other) {
        return  this.group == other.group && this.side == other.side && this.state.equals(other.state);
    }

    public final GroupSide getSide() {
        return side;
    }

    public final GroupState getState() {
        return state;
    }

    @Override
    public final boolean equals(Object o) {
        // The exact class check means an instance of a subclass never equals a GroupChange, and
        // the reverse holds too.
        return this == o ||
            (o != null && GroupChange.class == o.getClass() && sameAs((GroupChange<?>) o));
    }

    @Override
    public final int hashCode() {
        // Group, side and state must all be non-null for hashing.
        return ((group.hashCode() + 31) * 31 + side.hashCode()) * 31 + state.hashCode();
    }

    @Override
    public String toString() {
        return "Change group=" + group.getName() + ", side=" + side + ", state=" + state;
    }

}
