/*
 * Contract for release and close, access to routes and history, and attaching or detaching
 * listeners.
 */
package app.railway.control;

import app.station.listeners.Listener;

public interface Operable<L extends Listener> {

	public void release();

	public void close();

	public LayoutController getRoutes();

	public Scheduler getHistory();

	public void attach(L listener);

	public void detach(L listener);
}
