/*
 * Notifies a CarListener of a change to a car through onCarChanged, with no further detail; the
 * listener set is held by the ListenerNotifier base.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class PlanRequestSimple extends ListenerNotifier<CarListener> {

	final AbstractCar car;

	PlanRequestSimple(AbstractCar car, ImmutableSet<CarListener> listener) {
		super(listener);
		this.car = car;
	}

	@Override
	protected void notifyListener(CarListener listener) {
		listener.onCarChanged(car);
	}

}
