package app.station.listeners;

import app.railway.control.BlockReservation;
import app.railway.control.ElementBuilder;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;

/**
 * Segment events as the segment collection reports them; callbacks do nothing until overridden.
 */
public abstract class SegmentListenerBase extends SegmentListener {

	/**
	 * Creates a new {@code SegmentListenerBase} instance.
	 */
	public SegmentListenerBase() {
		// nothing
	}

	public void onSegmentAdded(ElementBuilder _builder, Segment _segment) {
		// empty implementation
	}

	public void onSegmentRemoved(ElementBuilder _builder, Segment _segment) {
		// empty implementation
	}

	public void onSegmentUpdated(ElementBuilder _builder, Segment _segment) {
		// empty implementation
	}

	public void onSegmentAttributeChanged(ElementBuilder _builder, Segment _segment, PropertyKey2 _key, Object _value) {
		// empty implementation
	}

	public void onSegmentReserved(ElementBuilder _builder, Segment _segment, BlockReservation _reservation, boolean _virtual) {
		// empty implementation
	}

}
