/*
 * Block listener that removes its track block from the head of a car list via removeHeadCar,
 * whatever the source.
 */
package app.railway.control;

import accessory.CarList;

final class RemoveFilter extends AbstractBlockListener {

	final TrackBlock track;

	RemoveFilter(TrackBlock track) {
		this.track = track;
	}

	@Override
	public CarList combine(final Target source, CarList list) {
		return list.removeHeadCar(track);
	}
}
