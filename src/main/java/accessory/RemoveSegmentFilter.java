/*
 * Block listener that finds the given car in a lane's list and replaces its entry with one
 * stripped of its properties.
 */
package accessory;

import app.railway.control.AbstractBlockListener;
import app.railway.control.Target;
import app.railway.control.TrackBlock;

/**
 * The car has fully entered the lane over its way (LaneTrafficController.removeCar): its entry
 * drops the way's accessories, which SignalBlock.releaseOldRoutes then frees.
 */
class RemoveSegmentFilter extends AbstractBlockListener {
	final LaneTrafficController owner;
	final TrackBlock car;

	RemoveSegmentFilter(LaneTrafficController owner, TrackBlock car) {
		this.owner = owner;
		this.car = car;
	}

	@Override
	public CarList combine(Target signal, CarList cars) {
		int index = cars.indexOfCar(car);
		// An unknown car, or an entry that already has no properties, returns the same list, so no
		// new list is built.
		if (index < 0 || !cars.get(index).hasProperties()) {
			return cars;
		}
		return cars.setAt(index, cars.get(index).withoutProperties());
	}
}
