/*
 * Ordered cell entry holding a lane through a slot. The lane is its shape, and its text shows the
 * lane name or a fallback, plus its rank.
 */
package app.map.layer;

import app.railway.control.NamedItem;
import app.railway.control.Target;
import app.util.Slot;

public final class LaneHolder extends OrderedItem implements CellKind {

	private Slot<Target> laneRef;

	public LaneHolder(Target lane) {
		setLane(lane);
	}

	public void setLane(Target lane) {
		// laneRef is never null: a null lane stores an empty slot.
		this.laneRef = lane == null ? Slot.empty() : lane.getProfile();
	}

	public Target getLaneValue() {
		return laneRef.get();
	}

	@Override
	public Target getShape() {
		return getLaneValue();
	}

	@Override
	public String toString() {
		NamedItem delegate = getLaneValue();
		return (delegate != null ? delegate.getName() : "No lane") + " : " + getRank();
	}
}
