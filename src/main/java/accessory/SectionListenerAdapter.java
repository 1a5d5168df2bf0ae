/*
 * Turns rolling-stock events into ConnectionManager calls. A removal goes to onBlockChanged, which
 * drops the stock from the connection list, and a state change goes to onBlockUpdated; the
 * position argument is not passed on.
 */
package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class SectionListenerAdapter extends EmptyLocListener {

	final ConnectionManager sectionListener;

	SectionListenerAdapter(ConnectionManager listener) {
		sectionListener = listener;
	}

	@Override
	public void onRemoved(RollingStock loc) {
		sectionListener.onBlockChanged(loc);
	}

	@Override
	public void onStateChanged(RollingStock loc, TimedValue position) {
		sectionListener.onBlockUpdated(loc);
	}

}
