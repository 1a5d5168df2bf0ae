package app.station.listeners;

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

}
