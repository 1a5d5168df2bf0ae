package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

/**
 * Tells each station listener that the car number of this car changed, and passes the offset.
 */
class PlanRequest extends ListenerNotifier<StationListener> {

	final AbstractCar car;
	final int offset;

	PlanRequest(AbstractCar car, ImmutableSet<StationListener> listener,
			int offset) {
		super(listener);
		this.car = car;
		this.offset = offset;
	}

	@Override
	protected void notifyListener(StationListener listener) {
		listener.onCarNumberChanged(car, offset);
	}

}
