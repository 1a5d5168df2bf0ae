/*
 * Immutable pair of a lane Target and a GroupSide, where both parts are compared by identity. The
 * factory returns null for a null lane, so every instance has a lane for hashCode and toString to
 * use.
 */
package app.railway.control;

/**
 * Immutable object to store intersections.
 * 
 * 
 */
public final class Intersection {

	public static Intersection of(Target lane, GroupSide side) {
		return lane != null ? new Intersection(lane, side) : null;
	}

	private final Target lane;
	private final GroupSide side;

	private Intersection(Target lane, GroupSide side) {
		this.lane = lane;
		this.side = side;
	}

	public Target getLane() {
		return lane;
	}

	public GroupSide getSide() {
		return side;
	}

	public boolean matches(Target otherTerritory, GroupSide otherSide) {
		// A both-sided query matches any stored side, but the lane must be the very same object.
		return lane == otherTerritory && (otherSide.isBoth() || side == otherSide);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Intersection other = (Intersection) obj;
		return lane == other.lane && side == other.side;
	}

	@Override
	public int hashCode() {
		return 31 + lane.hashCode();
	}

	@Override
	public String toString()
	{
		return "Intersection lane=" + lane.getName() +", side=" + side;
	}
}
