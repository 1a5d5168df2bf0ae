/*
 * Keeps a lane dispatcher in step with the route's CarRoute2 item, passing it the old and new item
 * on each ITEMS change. When RouteChangeListener reports a disposed target, handleTrackEvent
 * stores a copy of the item without that target.
 */
package accessory;

import app.railway.control.CarRoute2;
import app.railway.control.PropertyKey;
import app.railway.control.Target;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The instances of this class represent logical car routes.
 */
public final class CarRoute extends BaseRoute {
	private static Logger logger = Logger.getLogger(CarRoute.class.getName());

	/**
	 * Receives the old and new CarRoute2 on every ITEMS change; its listeners are cleared in
	 * dispose.
	 */
	private final ActionDispatcher laneManager;

	public CarRoute(String id, String name, boolean store) {
		super(id, name, store);
		laneManager = new ActionDispatcher(new RouteChangeListener(this));
	}

	private void updateLanes(CarRoute2 prev, CarRoute2 routes) {
		// A log line is written only when updateBoth returns true and FINER logging is enabled.
		if (laneManager.updateBoth(prev, routes, null)
				&& logger.isLoggable(Level.FINER))
			logger.finer("Lanes changed for car route " + getName());
	}

	@Override
	protected void firePropertyChanged(PropertyKey p, Object oldValue) {
		if (p == PropertyKey.ITEMS)
			updateLanes((CarRoute2) oldValue, getItem());

		super.firePropertyChanged(p, oldValue);
	}

	void handleTrackEvent(Target m) {
		final CarRoute2 data = getItem();
		final CarRoute2 newData = data.withoutItem(m);
		// withoutItem is compared by identity; an unchanged instance means the target was not
		// present, so nothing is stored.
		if (data != newData)
			addItem(newData);
	}

	@Override
	public void dispose() {
		// Listeners are cleared before the base dispose runs.
		laneManager.clearListeners();
		super.dispose();
	}

}
