/*
 * Updates a car list to match where one piece of rolling stock sits. Each list edit returns the
 * list that is used from then on. With no section, the stock's entry is removed. Otherwise the
 * stock is looked up in the signal's path state and its offset is turned to the list's direction
 * and increased by its load. A CarPosition is then inserted, replaced or moved to the index from
 * RouteUtil. If either lookup fails, the list comes back unchanged.
 */
package accessory;

import app.railway.control.AbstractBlockListener;
import app.railway.control.BlockPosition;
import app.railway.control.FeedbackSet;
import app.railway.control.RollingStock;
import app.railway.control.RouteUtil;
import app.railway.control.TrackBlock;
import app.railway.control.Target;

class SegmentLengthUpdater extends AbstractBlockListener {
	final LaneTrafficController owner;
	final TrackBlock section;
	final RollingStock position;

	SegmentLengthUpdater(LaneTrafficController owner, TrackBlock section, RollingStock position) {
		super();
		this.owner = owner;
		this.section = section;
		this.position = position;
	}

	@Override
	public CarList combine(Target signal, CarList cars) {
		TrackBlock section = this.section;
		if (section == null) {
			int pos = cars.indexOfType(position);
			if (pos >= 0) {
				cars = cars.removeAt(pos);
			}
		} else {
			int segIndex = cars.indexOfCar(section);
			FeedbackSet pathState = signal.getPathState();
			BlockPosition position = pathState.find(this.position);
			if(position == null){
				return cars;
			}

			// In the previous direction the offset is measured from the far end: a length of 100
			// and a position end of 30 give 70.
			float position2 = cars.getDirection().isPrevious()
				? signal.getLength() - position.end() :position.getPosition();

			int pos2 = RouteUtil.findIndex(cars, pathState, this.position);
			if (pos2 < 0) {
				return cars;
			}

			position2 += SignalUtils2.loadOf(this.section, this.position);
			double distance = CarPosition.distanceFrom(this.section, position2);

			if (segIndex < 0) {
				return cars.insertAt(pos2, CarPosition.create(this.section, this.position, distance));
			}

			CarPosition segment = cars.get(segIndex)
				.withFeedback(this.position, distance);

			if (segIndex == pos2) {
				cars = cars.setAt(pos2, segment);
			} else {
				// Removing an earlier entry shifts later indices down by one: segIndex 2 and pos2
				// 5 insert at 4.
				cars = cars.removeAt(segIndex)
					.insertAt(segIndex < pos2 ? pos2 - 1 : pos2, segment);
			}
		}

		return cars;
	}
}
