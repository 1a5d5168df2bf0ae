package app.station.listeners;

import app.railway.control.Wagon;
import app.railway.control.WagonManager;

/**
 * Wagon collection events; callbacks do nothing until overridden.
 */
public abstract class SessionAdapter extends ListenerAdapter implements SessionWatcher {

	/**
	 * Creates a new {@code SessionAdapter} instance.
	 */
	public SessionAdapter() {
		// nothing
	}

	public void wagonUpdated(WagonManager _manager, Wagon _wagon) {
		// empty implementation
	}

}
