/*
 * Notifier holding one property change (manager, segment, key and new value) fixed at
 * construction, and passing it to a segment listener through propertyChanged whenever
 * notifyListener is called.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;
import app.station.listeners.SegmentListener;
import app.util.ImmutableSet;

class PropertyChangeNotifier extends ListenerNotifier<SegmentListener> {
	final TrainManager manager;
	final Segment segment;
	final PropertyKey2 key;
	final Object value;

	PropertyChangeNotifier(TrainManager manager, ImmutableSet listeners, Segment segment, PropertyKey2 key, Object value) {
		super(listeners);
		this.manager = manager;
		this.segment = segment;
		this.key = key;
		this.value = value;
	}

	@Override
	protected void notifyListener(SegmentListener listener) {
		listener.propertyChanged(this.manager, this.segment, this.key, this.value);
	}
}
