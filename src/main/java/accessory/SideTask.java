/*
 * Listener task that calls handleState on each RouteHandler it notifies. It passes the signal
 * owner and the side captured at construction.
 */
package accessory;

import app.railway.control.GroupSide;
import app.railway.control.ListenerNotifier;
import app.railway.control.RouteHandler;
import app.util.ImmutableSet;

class SideTask extends ListenerNotifier<RouteHandler> {

	final AbstractSignal owner;
	final GroupSide side;

	SideTask(final AbstractSignal owner, final ImmutableSet<RouteHandler> listeners, final GroupSide side) {
		super(listeners);
		this.owner = owner;
		this.side = side;
	}

	@Override
	protected void notifyListener(final RouteHandler l) {
		l.handleState(owner, side);
	}

}
