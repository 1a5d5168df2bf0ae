/*
 * Holds a set of intersections and a control state and, through notifyListener, reports them to a
 * SignalListener as a control update via onControlUpdated; the listener set goes to the
 * ListenerNotifier base.
 */
package accessory;

import app.railway.control.ControlState;
import app.railway.control.ListenerNotifier;
import app.station.listeners.SignalListener;
import app.util.ImmutableSet;

class AspectRequest extends ListenerNotifier<SignalListener> {

	final IntersectionList intersections;
	final ControlState state;

	AspectRequest(IntersectionList intersections,
			ImmutableSet<SignalListener> listener, ControlState state) {
		super(listener);
		this.intersections = intersections;
		this.state = state;
	}

	@Override
	protected void notifyListener(SignalListener listener) {
		listener.onControlUpdated(intersections, state);
	}

}
