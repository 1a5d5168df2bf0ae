/*
 * Pairs a track element with a group side to identify one side of that track. Every comparison of
 * the element uses reference identity, not equals, so two distinct Target objects with the same
 * name never match. Ordering, though, uses only the name.
 */
package app.railway.control;

public final class TrackPosition2 implements Comparable<TrackPosition2> {

	private final Target track;

	private final GroupSide side;

	public TrackPosition2(Target track, GroupSide side) {
		this.track = track;
		this.side = side;
	}

	/**
	 * Returns null for a null track, so callers can pass a missing element straight through; the
	 * public constructor does not do this check.
	 */
	public static TrackPosition2 of(Target track, GroupSide side) {
		if (track == null) {
			return null;
		}
		return new TrackPosition2(track, side);
	}

	public LaneSideInfo toLocation() {
		// Delegates to RouteUtil.getNeighbour with this track and side to find the adjacent
		// location.
		return RouteUtil.getNeighbour(track, side);
	}

	/**
	 * @return track element for this position
	 */
	public Target getTrack() {
		return track;
	}

	@Override
	public int compareTo(TrackPosition2 other) {
		// Orders by track name alone, ignoring case; the side plays no part, so both sides of one
		// track compare as 0.
		return track.getName().compareToIgnoreCase(other.track.getName());
	}

	public boolean isAt(Target element, GroupSide side) {
		return track == element && this.side == side;
	}

	public boolean isSame(TrackPosition2 position) {
		return track == position.track && side == position.side;
	}

	public boolean isNear(Target element, GroupSide side) {
		// a side BOTH on either position matches any side
		return track == element && (side.isBoth() || this.side.isBoth() || this.side == side);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}
		final var other = (TrackPosition2) obj;
		// Compares the track by reference and the side by identity, matching isSame and isAt.
		return track == other.track && side == other.side;
	}

	@Override
	public int hashCode() {
		// XOR of the track and side hashes; equal positions share the same track instance and
		// side, so they get equal hashes.
		return track.hashCode() ^ side.hashCode();
	}

	@Override
	public String toString() {
		return track.getName() + " at " + side.toString();
	}

	public GroupSide getMode() {
		return side;
	}

}
