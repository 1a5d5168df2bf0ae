/*
 * Notifies a CarListener through onCarNumberChanged, passing the car and the offset stored at
 * construction as the number argument.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class PlanRequest extends ListenerNotifier<CarListener> {

	final AbstractCar car;
	final int offset;

	PlanRequest(AbstractCar car, ImmutableSet<CarListener> listener,
			int offset) {
		super(listener);
		this.car = car;
		this.offset = offset;
	}

	@Override
	protected void notifyListener(CarListener listener) {
		listener.onCarNumberChanged(car, offset);
	}

}
