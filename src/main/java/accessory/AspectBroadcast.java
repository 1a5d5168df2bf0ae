/*
 * Packages one signal property change (intersections, control state, property and value) so that
 * notifyListener hands it to a SignalListener through onPropertyChanged. The values are fixed at
 * construction, so every notified listener receives the same four arguments, while the listener
 * set goes to the ListenerNotifier base.
 */
package accessory;

import app.railway.control.ControlState;
import app.railway.control.ListenerNotifier;
import app.railway.control.SignalProperty;
import app.station.listeners.SignalListener;
import app.util.ImmutableSet;

class AspectBroadcast extends ListenerNotifier<SignalListener> {

	final IntersectionList intersections;
	final ControlState state;
	final SignalProperty property;
	final Object value;

	AspectBroadcast(IntersectionList intersections, ImmutableSet<SignalListener> listener,
			ControlState state, SignalProperty property, Object value) {
		super(listener);
		this.intersections = intersections;
		this.state = state;
		this.property = property;
		this.value = value;
	}

	@Override
	protected void notifyListener(SignalListener listener) {
		listener.onPropertyChanged(intersections, state, property, value);
	}

}
