/*
 * State item of a lane target, reported as the LANE_ACTIVE action and the LANE kind.
 */
package app.railway.control;

public final class LaneState extends StatefulItem<Target> {

	public LaneState(Target target, RelayState profile, int index) {
		super(target, profile, index);
	}

	@Override
	public ActionType getType() {
		return ActionType.LANE_ACTIVE;
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.LANE;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (null == obj) {
			result = false;
		} else if (obj.getClass() != LaneState.class) {
			result = false;
		} else {
			LaneState other = (LaneState) obj;
			result = isSameState(other);
		}
		return result;
	}

}
