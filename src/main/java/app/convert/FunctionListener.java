package app.convert;

import app.railway.control.CarProperty;
import app.railway.control.ControlItem;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemManager;
import app.station.listeners.BaseListener2;

class FunctionListener extends BaseListener2 {

	final EcosController owner;

	FunctionListener(EcosController owner) {
		this.owner = owner;
	}

	@Override
	public void onManagerChanged(TrackItemManager source) {
		// A manager change always refreshes, without any ownership check.
		owner.refresh(this);
	}

	@Override
	public void onItemPropertyChanged(TrackItemManager manager, TrackBlock source, CarProperty property, Object value) {
		if (owner.isOwnedByThis((ControlItem) source)) {
			// Only owned blocks are forwarded, through runOnUi.
			owner.runOnUi(new FunctionNotifyTask(this, property, value, source));
		}
	}

	@Override
	public void onItemRemoved(TrackItemManager manager, TrackBlock item) {
		// Removing an owned block refreshes the same way a manager change does.
		if (owner.isOwnedByThis((ControlItem) item)) {
			onManagerChanged(manager);
		}
	}

	@Override
	public void run() {
		owner.syncCarsQuietly();
	}
}
