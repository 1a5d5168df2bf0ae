/*
 * Segment that records an IntersectionState for a ControlState target over a given length. Its
 * type is fixed to INTERSECTION_STATE and its kind to INTERSECTION. Equality requires the exact
 * class plus matching base fields and state.
 */
package app.railway.control;

public final class IntersectionStateSegment extends WeakRefItem<ControlState> {

    private final IntersectionState state;

    public IntersectionStateSegment(ControlState target, IntersectionState state, int length) {
        super(target, length);
        this.state = state;
    }

    public final boolean sameAs(IntersectionStateSegment other) {
        return super.sameAs(other) && this.state.equals(other.state);
    }

    public ActionType getType() {
        return ActionType.INTERSECTION_STATE;
    }

    public TrackObjectType kind() {
        return TrackObjectType.INTERSECTION;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || IntersectionStateSegment.class != obj.getClass()) {
            return false;
        }
        IntersectionStateSegment other = (IntersectionStateSegment) obj;
        // The exact-class check above makes the cast safe, and sameAs then adds the state
        // comparison to the base comparison.
        return this.sameAs(other);
    }

    public IntersectionState getState() {
        return this.state;
    }

    public final int hashCode() {
        // Mixes the state into the base hash with multiplier 31, in step with sameAs.
        return super.hashCode() * 31 + this.state.hashCode();
    }

}
