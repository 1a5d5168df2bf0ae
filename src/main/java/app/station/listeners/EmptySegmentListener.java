package app.station.listeners;

import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;

/**
 * Segment events; callbacks do nothing until overridden.
 */
public abstract class EmptySegmentListener extends SegmentListener {

	/**
	 * Creates a new {@code EmptySegmentListener} instance.
	 */
	public EmptySegmentListener() {
		// nothing
	}

	public void onAttributeChanged(Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	public void onStateChanged(Segment _segment, InfoCategory _category) {
		// empty implementation
	}

	public void onValueChanged(Segment _segment, float _value) {
		// empty implementation
	}

}
