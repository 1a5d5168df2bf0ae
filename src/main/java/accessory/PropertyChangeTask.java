/*
 * Listener task that passes one property change of a lane element to each CarListener together
 * with the registry that owns it; the values are fixed when the task is built.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.SegmentProperty;
import app.railway.control.Target;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

class PropertyChangeTask extends ListenerNotifier<CarListener> {
	final AbstractLaneRegistry owner;
	final Target element;
	final SegmentProperty property;
	final Object value;

	PropertyChangeTask(AbstractLaneRegistry owner, ImmutableSet listeners,
			Target element, SegmentProperty property, Object value) {
		super(listeners);
		this.owner = owner;
		this.element = element;
		this.property = property;
		this.value = value;
	}

	@Override
	protected void notifyListener(CarListener listener) {
		listener.onItemPropertyChanged(owner, element, property, value);
	}
}
