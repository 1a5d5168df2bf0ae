package accessory;

import app.railway.control.Vehicle;
import app.railway.control.Attribute2;
import app.railway.control.TrainProperty;
import app.station.listeners.EmptyVehicleListener;
import app.station.listeners.VehicleListener;

/**
 * Passes every vehicle change on to the owning train.
 */
class OwnerListener extends EmptyVehicleListener implements VehicleListener {

	final Train owner;

	OwnerListener(final Train owner) {
		this.owner = owner;
	}

	@Override
	public void onVehicleChanged(final Vehicle doc) {
		owner.removeVehicle(doc);
	}

	@Override
	public void onPropertyChanged(final Vehicle route, final TrainProperty property, final Object value) {
		// only the removal of a train route matters to the train
	}

	/** A train route that is disposed is a change of the train's routes. */
	@Override
	public void notifyDisposed(final Attribute2 item) {
		onVehicleChanged((Vehicle) item);
	}

}
