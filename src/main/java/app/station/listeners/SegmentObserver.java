package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.BlockReservation;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;

/**
 * Segment events; callbacks do nothing until overridden.
 */
public abstract class SegmentObserver extends SegmentListener {

	/**
	 * Creates a new {@code SegmentObserver} instance.
	 */
	public SegmentObserver() {
		// nothing
	}

	public void onSegmentChanged(Segment _segment) {
		// empty implementation
	}

	public void onSegmentReservationChanged(Segment _segment, BlockReservation _reservation) {
		// empty implementation
	}

	public void onSegmentInfoChanged(Segment _segment, InfoCategory _category) {
		// empty implementation
	}

	public void onSegmentPropertyChanged(Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	public void onElementChanged(Attribute2 _item) {
		// empty implementation
	}

}
