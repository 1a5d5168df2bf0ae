/*
 * Route descriptor that keeps listener adapters on the blocks and stations referenced by its
 * items. When ITEMS changes, the adapters are moved from the old items' views to the new ones.
 * When a block or train notifies a change, that element is dropped from the items. The adapters
 * are cleared in dispose before the superclass is disposed.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.Train;
import app.railway.control.TrainProperty;
import app.railway.control.TrainRoute2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Route descriptor
 * 
 * 
 */
public final class TrainRoute extends AbstractRoute {

	private static Logger logger = Logger.getLogger(TrainRoute.class.getName());

	private final SignalListenerAdapter blocks = new SignalListenerAdapter(
			new SignalListenerAdapter2(this));
	private final SettingsAdapter stations = new SettingsAdapter(
			new ItemEventAdapter(this));

	/**
	 * Create new instance
	 * 
	 * @param id
	 *            unique identifier
	 * @param name
	 *            route name
	 * @param active
	 *            whether the route is active
	 */
	public TrainRoute(String id, String name, boolean active) {
		super(id, name, active);
	}

	private void logRouteChanges(TrainRoute2 previous, TrainRoute2 current) {
		// The block adapter is moved from the old key view to the new one. The FINER log line is
		// written only when updateBoth returns true.
		if (blocks.updateBoth(previous.getKeyView(), current.getKeyView(), null)) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Blocks changed for train route " + getName());
		}
		if (stations.updateBoth(previous.getItemView(), current.getItemView(), null)) {
			if (logger.isLoggable(Level.FINER))
				logger.finer("Stations changed for train route " + getName());
		}
	}

	/**
	 * Listen for route changes
	 * 
	 * @param property
	 *            property name
	 * @param value
	 *            new value
	 */
	@Override
	protected void firePropertyChanged(TrainProperty property, Object value) {
		if (property == TrainProperty.ITEMS) {
			// The passed value is treated as the previous items and getItems() as the current
			// ones, before the superclass is notified.
			logRouteChanges((TrainRoute2) value, getItems());
		}
		super.firePropertyChanged(property, value);
	}

	void onBlockChanged(Block block) {
		TrainRoute2 oldItems = getItems();
		TrainRoute2 newItems = oldItems.without(block);
		// without returns the same instance when the element is absent, so setItems runs only when
		// something was actually removed.
		if (oldItems != newItems)
			setItems(newItems);
	}

	void onTrainChanged(Train train) {
		TrainRoute2 oldItems = getItems();
		TrainRoute2 newItems = oldItems.without(train);
		if (oldItems != newItems)
			setItems(newItems);
	}

	@Override
	public void dispose() {
		blocks.clearListeners();
		stations.clearListeners();
		super.dispose();
	}
}
