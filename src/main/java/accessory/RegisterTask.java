/*
 * Listener task that tells each CarListener that the given car was registered.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class RegisterTask extends ListenerNotifier<CarListener> {
	final AbstractCar target;

	RegisterTask(AbstractCar target, ImmutableSet listeners) {
		super(listeners);
		this.target = target;
	}

	@Override
	protected void notifyListener(CarListener listener) {
		listener.onRegistered(target);
	}
}
