package app.station.listeners;

import app.railway.control.LayoutController;

/**
 * Layout state events.
 */
public interface StateListener extends Listener {

	/**
	 * Reports a changed layout state.
	 */
	void changed(LayoutController _layout);

}
