/*
 * Listener task that calls onSignalChanged on each CarListener it notifies. It passes the car and
 * the Target captured at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Target;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class SignalTask extends ListenerNotifier<CarListener> {

	final AbstractCar owner;
	final Target argument;

	SignalTask(final AbstractCar owner, final ImmutableSet<CarListener> listeners, final Target argument) {
		super(listeners);
		this.owner = owner;
		this.argument = argument;
	}

	@Override
	protected void notifyListener(final CarListener l) {
		l.onSignalChanged(owner, argument);
	}

}
