/*
 * Block listener that removes its one fixed track block from the car list it is given, whatever
 * the source target.
 */
package app.railway.control;

import accessory.CarList;

final class ExcludeFilter extends AbstractBlockListener {

	final TrackBlock track;

	ExcludeFilter(TrackBlock track) {
		this.track = track;
	}

	@Override
	public CarList combine(final Target source, CarList list) {
		return list.removeCar(track);
	}
}
