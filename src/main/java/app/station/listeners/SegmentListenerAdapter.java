package app.station.listeners;

import app.railway.control.Attribute2;
import app.railway.control.BlockReservation;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.Segment;
import app.railway.control.StopIssue;

/**
 * Segment events of a running route; callbacks do nothing until overridden.
 */
public abstract class SegmentListenerAdapter extends SegmentListener {

	/**
	 * Creates a new {@code SegmentListenerAdapter} instance.
	 */
	public SegmentListenerAdapter() {
		// nothing
	}

	public void onSegmentChanged(Segment _segment) {
		// empty implementation
	}

	public void onSegmentRemoved(Segment _segment) {
		// empty implementation
	}

	public void onReservationChanged(Segment _segment, BlockReservation _reservation) {
		// empty implementation
	}

	public void onDirectionChanged(Segment _segment, Direction _direction) {
		// empty implementation
	}

	public void onInfoChanged(Segment _segment, InfoCategory _category) {
		// empty implementation
	}

	public void onStopIssue(Segment _segment, StopIssue _issue) {
		// empty implementation
	}

	public void onAttributeChanged(Attribute2 _item) {
		// empty implementation
	}

}
