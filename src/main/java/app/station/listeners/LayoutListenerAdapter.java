/*
 * Implements RouteEventCallback with an empty changed(layout). A route can register an instance
 * and override changed only when it needs to act on it.
 */
package app.station.listeners;

import app.railway.control.LayoutController;

/**
 * Layout events; callbacks do nothing until overridden.
 */
public abstract class LayoutListenerAdapter extends ListenerAdapter implements RouteEventCallback {

	/**
	 * Creates a new {@code LayoutListenerAdapter} instance.
	 */
	public LayoutListenerAdapter() {
		// nothing
	}

	public void changed(LayoutController _layout) {
		// empty implementation
	}

}
