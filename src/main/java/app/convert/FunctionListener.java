/*
 * Relays car events for an EcosController, acting only on cars the controller owns. A property
 * change becomes a FunctionNotifyTask passed to runOnUi. A car-list change, or removal of an owned
 * car, passes this object to refresh, and its run calls syncCarsQuietly.
 */
package app.convert;

import app.railway.control.CarProperty;
import app.railway.control.ControlItem;
import app.railway.control.TrackBlock;
import accessory.CarManager;
import app.station.listeners.BaseListener2;

class FunctionListener extends BaseListener2 implements Runnable {

	final EcosController owner;

	FunctionListener(EcosController owner) {
		this.owner = owner;
	}

	@Override
	public void onCarsChanged(CarManager source) {
		owner.refresh(this);
	}

	@Override
	public void onPropertyChanged(TrackBlock source, CarProperty property, Object value) {
		if (owner.isOwnedByThis((ControlItem) source)) {
			owner.runOnUi(new FunctionNotifyTask(this, property, value, source));
		}
	}

	@Override
	public void onCarRemoved(CarManager manager, TrackBlock item) {
		// Removal of an owned car reuses onCarsChanged, so it triggers the same full car resync.
		if (owner.isOwnedByThis((ControlItem) item)) {
			onCarsChanged(manager);
		}
	}

	@Override
	public void run() {
		owner.syncCarsQuietly();
	}
}
