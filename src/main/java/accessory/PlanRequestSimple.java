package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

/**
 * Tells each station listener that this car changed.
 */
class PlanRequestSimple extends ListenerNotifier<StationListener> {

	final AbstractCar car;

	PlanRequestSimple(AbstractCar car, ImmutableSet<StationListener> listener) {
		super(listener);
		this.car = car;
	}

	@Override
	protected void notifyListener(StationListener listener) {
		listener.onCarChanged(car);
	}

}
