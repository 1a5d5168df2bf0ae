/*
 * Block listener that puts its track block at the head of a lane's car list when the trigger
 * target reports.
 */
package app.railway.control;

import accessory.CarList;
import accessory.CarPosition;
import accessory.Lane;

final class OwnerFilter extends AbstractBlockListener {

	final TrackBlock track;
	final Target trigger;
	final Lane block;

	OwnerFilter(TrackBlock track, Target trigger, Lane block) {
		this.track = track;
		this.trigger = trigger;
		this.block = block;
	}

	@Override
	public CarList combine(final Target source, CarList list) {
		int index = list.indexOfCar(track);
		// The list stays unchanged when the car is already in it and either another target called
		// or the car's entry is reserved.
		if (index >= 0 && (source != trigger || list.get(index).isReserved())) {
			// --- no change
			return list;
		}
		GroupSide direction = block.getDirection();
		// An empty list starts fresh in the lane's direction. A non-empty list grows only when its
		// direction matches the lane; otherwise it is returned unchanged.
		if (list.isEmpty()) {
			list = CarList.of(direction, CarPosition.createWithProperties(track, block.getItems()));
		} else if (list.getDirection() == direction) {
			list = list.prepend(CarPosition.createWithProperties(track, block.getItems()));
		}
		return list;
	}
}
