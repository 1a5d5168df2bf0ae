package app.station.listeners;

import accessory.TrainManager;
import app.railway.control.Attribute2;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;

/**
 * Segment (train) events. Every callback does nothing until a subclass overrides it.
 */
public abstract class SegmentListener implements PropertyListener<Segment, PropertyKey2> {

	/**
	 * Creates a new {@code SegmentListener} instance.
	 */
	public SegmentListener() {
		// nothing
	}

	public void onPropertyChanged(Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	/**
	 * Reports a changed segment.
	 */
	public void onChange(Segment _segment) {
		// empty implementation
	}

	/**
	 * Reports a removed segment.
	 */
	public void onRemoved(Segment _segment) {
		// empty implementation
	}

	/**
	 * Reports a property change, with the manager of the segment.
	 */
	public void propertyChanged(TrainManager _manager, Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	/**
	 * Reports any event of an item.
	 */
	public void onEvent(Attribute2 _item) {
		// empty implementation
	}

	public void handleSegment(Segment _segment) {
		// empty implementation
	}

}
