/*
 * Listener task that calls onAttached with the captured car on each CarListener it notifies.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class OwnerTask extends ListenerNotifier<CarListener> {

	final AbstractCar owner;

	OwnerTask(final AbstractCar owner, final ImmutableSet<CarListener> listeners) {
		super(listeners);
		this.owner = owner;
	}

	@Override
	protected void notifyListener(final CarListener l) {
		l.onAttached(owner);
	}

}
