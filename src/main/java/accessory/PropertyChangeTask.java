package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.SegmentProperty;
import app.railway.control.TrackSignal;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

/**
 * Carries one property change. Every listener gets the same owner, element, property and value,
 * all fixed when the task is built.
 */
class PropertyChangeTask extends ListenerNotifier<CarListener> {
	final AbstractLaneRegistry owner;
	final TrackSignal element;
	final SegmentProperty property;
	final Object value;

	PropertyChangeTask(AbstractLaneRegistry owner, ImmutableSet listeners,
			TrackSignal element, SegmentProperty property, Object value) {
		super(listeners);
		this.owner = owner;
		this.element = element;
		this.property = property;
		this.value = value;
	}

	@Override
	protected void notifyListener(CarListener listener) {
		listener.propertyChanged(owner, element, property, value);
	}
}
