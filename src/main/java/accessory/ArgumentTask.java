/*
 * Listener task that calls handleTurn on each RouteHandler it notifies. It passes the signal owner
 * and the car list captured at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.RouteHandler;
import app.util.ImmutableSet;

class ArgumentTask extends ListenerNotifier<RouteHandler> {

	final AbstractSignal owner;
	final CarList argument;

	ArgumentTask(final AbstractSignal owner, final ImmutableSet<RouteHandler> listeners, final CarList argument) {
		super(listeners);
		this.owner = owner;
		this.argument = argument;
	}

	@Override
	protected void notifyListener(final RouteHandler l) {
		l.handleTurn(owner, argument);
	}

}
