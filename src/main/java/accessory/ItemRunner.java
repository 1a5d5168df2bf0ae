/*
 * Runnable that reports an update of a locomotive to each listener in its listener set, read at
 * the moment run is called.
 */
package accessory;

import app.station.listeners.SensorListener;

class ItemRunner implements Runnable {
	final AbstractLocomotive loc;

	ItemRunner(AbstractLocomotive loc) {
		this.loc = loc;
	}

	@Override
	public void run() {
		for (SensorListener lis : loc.getListenerSet()) {
			lis.onUpdated(loc);
		}
	}
}
