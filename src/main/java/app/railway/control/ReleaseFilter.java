package app.railway.control;

import accessory.CarList;

/**
 * Inverts the direction of a car list.
 */
final class ReleaseFilter extends AbstractBlockListener {
	@Override
	public CarList combine(Target block, CarList unfiltered) {
		CarList cars = unfiltered;
		// The block argument is unused; only the direction is flipped.
		GroupSide direction2 = cars.getDirection().opposite();
		return cars.withDirection(direction2);
	}
}
