/*
 * Rolling-stock listener for a BlockController. Name or type changes, occupancy changes and state
 * changes each call the controller's start. Removal is not handled at once: it posts an ItemTask,
 * which later calls the controller's clearIfCurrent with the removed item.
 */
package app.map.layer;

import app.railway.control.ItemProperty;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class ConfigListener extends EmptyLocListener {

	final BlockController owner;

	ConfigListener(final BlockController owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onPropertyChanged(final RollingStock origin,
					final ItemProperty property, final Object data) {
		//
		switch (property) {
		// Any property other than NAME and TYPE falls through the switch and is ignored.
		case NAME:
			owner.start();
			break;
		case TYPE:
			//
			owner.start();
			break;
		}
	}

	@Override
	public void onOccupancyChanged(final RollingStock source,
								final Occupancy previous) {
		//
		owner.start();
	}

	@Override
	public void onStateChanged(final RollingStock origin,
							final TimedValue state) {
		//
		owner.start();
	}

	//
	//
	//

	@Override
	public void onRemoved(final RollingStock origin) {
		//
		owner.post(new ItemTask(this, origin));
	}
}
