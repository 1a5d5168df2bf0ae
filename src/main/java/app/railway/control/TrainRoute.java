package app.railway.control;

import app.util.Comparisons;
import app.util.Slot;

/**
 * A train route action bound to a segment.
 */
public final class TrainRoute extends SignalSpec<Segment, Vehicle> {
	/** The conditions. */
	private final Slot<Vehicle2> conditions;
	/**
	 * Constructor.
	 * @param segment the segment reference
	 * @param conditions the conditions, may be null
	 * @param accessory the vehicle reference
	 * @param position the route step
	 * @param priority the numeric priority
	 */
	public TrainRoute(Segment segment, Vehicle2 conditions,
			Vehicle accessory, RouteStep position,
			int priority) {
		super(segment, accessory, position, priority);
		// A null `conditions` is stored as an empty slot. The field therefore holds a slot even
		// when no conditions were given.
		this.conditions = conditions != null ? conditions.getProfile() : Slot.empty(); 
	}

	@Override
	public ActionType getType() {
		return ActionType.TRAIN_ROUTE;
	}

	@Override
	public TrackObjectType kind() {
		return TrackObjectType.TRAIN;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (TrainRoute.class != obj.getClass()) {
			return false;
		}
		TrainRoute th = (TrainRoute)obj;
		if (!equalsSpec(th)) {
			return false;
		}
		// Compares the slots themselves, not the resolved Vehicle2 values.
		if (!Comparisons.equalObjects(
				conditions, th.conditions)) {
			return false;
		}
		return true;
	}
	/** @return the conditions. */
	public Vehicle2 getConditions() {
		Slot<Vehicle2> cond = conditions;
		return cond != null ? cond.get() : null;
	}
}
