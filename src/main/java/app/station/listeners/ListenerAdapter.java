package app.station.listeners;

/**
 * Base of the listener adapters whose callbacks do nothing until a subclass overrides them.
 */
public abstract class ListenerAdapter implements Listener {

	/**
	 * Creates a new {@code ListenerAdapter} instance.
	 */
	public ListenerAdapter() {
		// nothing
	}

}
