package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.LocListener;
import app.util.ImmutableSet;

class RegisterTask extends ListenerNotifier<LocListener> {
	final AbstractCar target;

	RegisterTask(AbstractCar target, ImmutableSet listeners) {
		super(listeners);
		this.target = target;
	}

	@Override
	protected void notifyListener(LocListener listener) {
		// Each listener is told that target was registered.
		listener.onRegistered(target);
	}
}
