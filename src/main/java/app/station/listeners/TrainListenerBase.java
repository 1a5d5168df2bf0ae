/*
 * Abstract base over ListenerAdapter whose onUpdate for a Vehicle2 does nothing, so a subclass
 * overrides only what it needs.
 */
package app.station.listeners;

import app.railway.control.Vehicle2;

/**
 * Train type events; callbacks do nothing until overridden.
 */
public abstract class TrainListenerBase extends ListenerAdapter {

	/**
	 * Creates a new {@code TrainListenerBase} instance.
	 */
	public TrainListenerBase() {
		// nothing
	}

	public void onUpdate(Vehicle2 _type) {
		// empty implementation
	}

}
