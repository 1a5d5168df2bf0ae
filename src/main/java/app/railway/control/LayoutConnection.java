/*
 * Immutable pair of a measurable track and the crossing state it connects to, with identity-based
 * equality.
 */
package app.railway.control;

public final class LayoutConnection {

	private final Measurable track;
	private final CrossingState target;

	public LayoutConnection(final Measurable track, final CrossingState target) {
		this.track = track;
		this.target = target;
	}

	public Measurable getTrack() {
		return track;
	}

	public CrossingState getTarget() {
		return target;
	}

	@Override
	public boolean equals(final Object obj) {
		 if (this == obj) {
			 return true;
		 } else if (obj == null) {
			 return false;
		 }
		 final Class<?> cls = obj.getClass();
		 if (LayoutConnection.class != cls) {
			 return false;
		 }
		 final LayoutConnection other = (LayoutConnection) obj;
		 // Both parts are compared by reference, not by equals. Two connections are equal only
		 // when they share the same track object and the same state object.
		 return track == other.track && target == other.target;
	}

	@Override
	public int hashCode() {
		// Combines the two hashes with XOR. A null track or target makes this throw a
		// NullPointerException.
		return track.hashCode() ^ target.hashCode();
	}
	
	@Override
	public String toString() {
		return track.getName() + " -> " + target;
	}
}
