package app.station.listeners;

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

}
