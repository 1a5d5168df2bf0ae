package app.station.listeners;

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

}
