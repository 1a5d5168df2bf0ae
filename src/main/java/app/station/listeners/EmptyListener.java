package app.station.listeners;

/**
 * Declares no methods of its own; its behaviour is whatever AccessoryListener and its parents
 * provide.
 */
public class EmptyListener implements AccessoryListener {

	/**
	 * Creates a new {@code EmptyListener} instance.
	 */
	public EmptyListener() {
		// nothing
	}

}
