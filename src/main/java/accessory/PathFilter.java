/*
 * Car-list filter that returns the list with every entry of the stored feedback dropped through
 * removeType.
 */
package accessory;

import app.railway.control.AbstractBlockListener;
import app.railway.control.RollingStock;
import app.railway.control.Target;

/**
 * Car list filter of a lane whose feedback was removed: the car positions read from that
 * feedback are dropped (SignalBlock.attachCar).
 */
final class PathFilter extends AbstractBlockListener {
	final SignalBlock owner;
	final RollingStock feedback;

	PathFilter(SignalBlock owner, RollingStock feedback) {
		this.owner = owner;
		this.feedback = feedback;
	}

	@Override
	public CarList combine(Target lane, CarList cars) {
		// The lane argument is not consulted; only the feedback given at construction decides what
		// is removed.
		return cars.removeType(feedback);
	}
}
