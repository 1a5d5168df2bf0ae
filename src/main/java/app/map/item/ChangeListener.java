package app.map.item;

import app.railway.control.RollingStock;

/** Listener interface for {@link RollingStock} events. */
public interface ChangeListener {

	/**
	 * Indicates an event for a rolling stock to the listener.
	 *
	 * @param stock The rolling stock concerned.
	 */
	public void onEvent(final RollingStock stock);

}
