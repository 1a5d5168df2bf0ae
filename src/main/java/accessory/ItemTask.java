/*
 * Holds an owner module and a rolling-stock target. Each time ListenerNotifier calls
 * notifyListener, it reports both to that listener's onItemUpdated. Both fields are final and set
 * once by the constructor.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.RollingStock;
import app.station.listeners.RouteListener;
import app.util.ImmutableSet;

class ItemTask extends ListenerNotifier<RouteListener> {

	final AbstractFeedbackModule owner;
	final RollingStock target;
	
	ItemTask(AbstractFeedbackModule owner, ImmutableSet<RouteListener> listeners, RollingStock target) {
		super(listeners);
		this.owner = owner;
		this.target = target;
	}
	
	@Override
	protected void notifyListener(RouteListener e) {
		e.onItemUpdated(this.owner, this.target);
	}
	
}
