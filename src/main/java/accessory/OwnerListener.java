package accessory;

import app.railway.control.Vehicle;
import app.station.listeners.EmptyVehicleListener;

/**
 * Passes every vehicle change on to the owning train.
 */
class OwnerListener extends EmptyVehicleListener {

	final Train owner;

	OwnerListener(final Train owner) {
		this.owner = owner;
	}

	@Override
	public void onVehicleChanged(final Vehicle doc) {
		owner.setVehicle(doc);
	}

}
