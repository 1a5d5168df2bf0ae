/*
 * Listens to wagon-manager events for an EcosController and forwards only those about wagons the
 * controller owns. A property change is wrapped in a DecoderNotifyTask and handed to runOnUi. A
 * list change, or removal of an owned wagon, passes this object to refresh, and its run calls
 * syncWagonsQuietly.
 */
package app.convert;

import app.railway.control.ControlItem;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import app.railway.control.WagonProperty;
import app.station.listeners.BaseWagonListener;

class DecoderListener extends BaseWagonListener implements Runnable {

	final EcosController owner;

	DecoderListener(EcosController owner) {
		this.owner = owner;
	}

	@Override
	public void wagonsChanged(WagonManager source) {
		owner.refresh(this);
	}

	@Override
	public void onWagonPropertyChanged(WagonManager manager, Wagon source, WagonProperty property, Object value) {
		if (owner.isOwnedByThis((ControlItem) source)) {
			owner.runOnUi(new DecoderNotifyTask(this, property, value, source));
		}
	}

	@Override
	public void wagonRemoved(WagonManager manager, Wagon item) {
		// Removal reuses the wagonsChanged path, so it triggers the same full wagon resync.
		if (owner.isOwnedByThis((ControlItem) item)) {
			wagonsChanged(manager);
		}
	}

	@Override
	public void run() {
		owner.syncWagonsQuietly();
	}
}
