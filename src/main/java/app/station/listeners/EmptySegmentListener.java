/*
 * Adds a float-valued segment callback, onValueChanged, to SegmentListener's no-op callbacks. A
 * subclass overrides it to receive the value.
 */
package app.station.listeners;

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

	public void onValueChanged(Segment _segment, float _value) {
		// empty implementation
	}

}
