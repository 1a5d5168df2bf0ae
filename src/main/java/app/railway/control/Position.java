/*
 * Immutable record of a signed position along a track, the accumulated distance travelled and an
 * accumulated time. add moves the position by a signed delta, adds the delta's absolute value to
 * the distance and adds the time. Moving +5 then -5 therefore returns to the same position with a
 * distance of 10.
 */
package app.railway.control;

import app.util.Hashing;

/**
 * Record to express the global position.
 * 
 * 
 */
public final class Position {
	/**
	 * Origin.
	 */
	public final static Position zero = new Position(0, 0, 0L);

	public final static Position of(double position, double distance, long time) {
		return new Position(position, distance, time);
	}

	private final double position;
	private final double distance;
	private final long time;

	private Position(double position, double distance, long time) {
		this.position = position;
		this.distance = distance;
		this.time = time;
	}

	public double getPosition() {
		return position;
	}

	public Position withDistance(double distance, long time) {
		return new Position(position, distance, time);
	}

	public double getDistance() {
		return distance;
	}

	/**
	 * @param delta
	 * @param time
	 * @return copy with position added
	 */
	public Position add(double delta, long time) {
		// The time argument is added to the stored time here, whereas withDistance replaces the
		// stored time.
		return Position.of(position + delta, this.distance + Math.abs(delta), this.time + time);
	}

	/**
	 * @return total distance
	 */
	public double getTotalDistance() {
		return distance;
	}

	public long getTime() {
		return time;
	}

	public int getSeconds() {
		// The time is scaled by 1e-9 before rounding, so a time of 1500000000 gives 2.
		return (int) Math.round(time * 1e-9);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Position other = (Position) obj;
		return position == other.position && distance == other.distance && time == other.time;
	}

	public boolean isZero() {
		// The position is ignored, so a record at a nonzero position with no distance and no time
		// still counts as zero.
		return distance == 0 && time == 0;
	}

	@Override
	public int hashCode() {
		int result = 31 + Hashing.hash(position);
		result = 31 * result + Hashing.hash(distance);
		result = 31 * result + Hashing.hash(time);
		return result;
	}

	@Override
	public String toString() {
		return "Position=" + position + " / Totals distance=" + distance + ", time=" + time;
	}
}
