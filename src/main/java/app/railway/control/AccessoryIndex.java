/*
 * Declares a Controller2 over Route entries with LocListener listeners that can reposition an
 * entry and create new ones.
 */
package app.railway.control;

import app.station.listeners.LocListener;

public interface AccessoryIndex extends Controller2<Route, LocListener> {
	public void setIndex(final Route id, final int index);

	public Route newEntry(final String address, final String name, final boolean relay);
}
