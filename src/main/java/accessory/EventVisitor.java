/*
 * Tells each TrackRouteListener in the given set that the route's active state changed; only the
 * route is passed, not whether it is now active.
 */
package accessory;

import app.railway.control.Block3;
import app.railway.control.ListenerNotifier;
import app.station.listeners.TrackRouteListener;
import app.util.ImmutableSet;

/**
 * Tells the listeners of a track route that it was activated or released.
 */
class EventVisitor extends ListenerNotifier<TrackRouteListener> {
	final Block3 route;

	EventVisitor(Block3 route, ImmutableSet listeners) {
		super(listeners);
		this.route = route;
	}

	@Override
	protected void notifyListener(TrackRouteListener listener) {
		listener.onActiveChanged(this.route);
	}
}
