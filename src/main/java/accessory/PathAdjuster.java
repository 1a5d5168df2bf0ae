/*
 * Block listener that rewrites a lane's car list when a feedback reports. The first reserved entry
 * gets the feedback and a distance, and is moved to the index RouteUtil.findIndex reports. The
 * list comes back unchanged when no entry is reserved or no index is found.
 */
package accessory;

import app.railway.control.AbstractBlockListener;
import app.railway.control.BlockPosition;
import app.railway.control.FeedbackSet;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtil;
import app.railway.control.Target;
import app.railway.control.TrackBlock;

/**
 * A lane feedback requests entry (LaneTrafficController.requestEnter): the car expected over its
 * reserved way (the first reserved entry of the lane) gets the feedback's position and is moved to
 * the index RouteUtil finds for that feedback, as SegmentLengthUpdater places a known car.
 */
class PathAdjuster extends AbstractBlockListener {
	final LaneTrafficController owner;
	final FeedbackSet feedbacks;
	final RollingStock feedback;
	final BlockPosition position;

	PathAdjuster(LaneTrafficController owner, FeedbackSet feedbacks, RollingStock feedback, BlockPosition position) {
		this.owner = owner;
		this.feedbacks = feedbacks;
		this.feedback = feedback;
		this.position = position;
	}

	@Override
	public CarList combine(Target signal, CarList cars) {
		int index = -1;
		for (int i = 0; i < cars.size(); i++) {
			if (cars.get(i).isReserved()) {
				index = i;
				break;
			}
		}
		// No reserved entry means nothing to place, so the list passes through as is.
		if (index < 0) {
			return cars;
		}
		int pos2 = RouteUtil.findIndex(cars, feedbacks, feedback);
		if (pos2 < 0) {
			return cars;
		}
		CarPosition entry = cars.get(index);
		TrackBlock car = entry.getCar();
		// counted from the signal's far end when the list runs towards PREV (as SegmentLengthUpdater)
		float offset = cars.getDirection().isPrevious() ? signal.getLength() - position.end() : position.getPosition();
		// The offset then grows by SignalUtils2.loadOf for this car and feedback. Example: a
		// PREV-running list, lane length 100 and position end 30 give 70 before the load is added.
		offset += SignalUtils2.loadOf(car, feedback);
		CarPosition placed = entry.withFeedback(feedback, CarPosition.distanceFrom(car, offset));
		// The target is the same slot, so the entry is replaced in place instead of being removed
		// and inserted.
		if (index == pos2) {
			return cars.setAt(index, placed);
		}
		// Removing first shifts later entries down by one, so a target beyond the old index is
		// reduced by one. Example: index 1 and pos2 4 remove entry 1 and insert at 3, in front of
		// what was entry 4.
		return cars.removeAt(index).insertAt(index < pos2 ? pos2 - 1 : pos2, placed);
	}
}
