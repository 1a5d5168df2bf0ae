/*
 * Immutable pairing of a Locomotive2 track with a GroupSide direction, usable as a value key.
 * Equality needs the same track instance and the same direction.
 */
package app.railway.control;

public final class DirectedTrack {
    private final Locomotive2 track;
    private final GroupSide direction;

    public DirectedTrack(Locomotive2 track, GroupSide direction) {
        this.track = track;
        this.direction = direction;
    }

    public GroupSide getDirection() {
        return this.direction;
    }

    public Locomotive2 getTrack() {
        return this.track;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || DirectedTrack.class != obj.getClass()) {
            return false;
        }
        DirectedTrack other = (DirectedTrack) obj;
        // The track is compared by reference, not with equals, so two distinct track objects give
        // different keys even if they would be equal.
        return this.track == other.track && this.direction == other.direction;
    }

    public int hashCode() {
        return this.track.hashCode() ^ this.direction.hashCode();
    }

    public String toString() {
        return this.track.getName() + " towards " + this.direction.toString();
    }
}
