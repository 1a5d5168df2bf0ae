/*
 * Captures one item property change: the owner module, the rolling stock, the property and its new
 * value. When ListenerNotifier calls notifyListener, it passes all four to that listener's
 * onItemPropertyChanged. The fields are final and set once.
 */
package accessory;

import app.railway.control.ItemProperty;
import app.railway.control.ListenerNotifier;
import app.railway.control.RollingStock;
import app.station.listeners.RouteListener;
import app.util.ImmutableSet;

class ActionTask2 extends ListenerNotifier<RouteListener> {

	final AbstractFeedbackModule owner;
	final RollingStock target;
	final ItemProperty mode;
	final Object value;
	
	ActionTask2(AbstractFeedbackModule owner, ImmutableSet<RouteListener> listeners,
		RollingStock target, ItemProperty mode, Object value)
	{
		super(listeners);
		this.owner = owner;
		this.target = target;
		this.mode = mode;
		this.value = value;
	}
	
	@Override
	protected void notifyListener(RouteListener e) {
		e.onItemPropertyChanged(this.owner, this.target, this.mode, this.value);
	}
	
}
