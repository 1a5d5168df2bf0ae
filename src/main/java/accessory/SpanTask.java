/*
 * Listener task that calls handleSignal on each RouteHandler it notifies. It passes the signal
 * owner and the SpanSet captured at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.RouteHandler;
import app.railway.control.SpanSet;
import app.util.ImmutableSet;

class SpanTask extends ListenerNotifier<RouteHandler> {

	final AbstractSignal owner;
	final SpanSet argument;

	SpanTask(final AbstractSignal owner, final ImmutableSet<RouteHandler> listeners, final SpanSet argument) {
		super(listeners);
		this.owner = owner;
		this.argument = argument;
	}

	@Override
	protected void notifyListener(final RouteHandler l) {
		l.handleSignal(owner, argument);
	}

}
