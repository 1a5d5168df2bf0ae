/*
 * Relays lane events about locomotives to an EcosController, filtering by ownership. A property
 * change on an owned locomotive becomes a NotifyTask passed to runOnUi. Added sections, or the
 * detaching of an owned locomotive, pass this object to refresh, and its run calls
 * syncLocsQuietly.
 */
package app.convert;

import app.railway.control.ControlItem;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;
import app.station.listeners.BaseLaneListener;

class DeviceListener extends BaseLaneListener implements Runnable {

	final EcosController owner;

	DeviceListener(EcosController owner) {
		this.owner = owner;
	}

	@Override
	public void onAdded(TrackSectionFactory sections) {
		owner.refresh(this);
	}

	@Override
	public void onDetached(TrackSectionFactory sections, Locomotive2 item) {
		// Detaching reuses the onAdded path, so both cases lead to the same full locomotive
		// resync.
		if (owner.isOwnedByThis((ControlItem) item)) {
			onAdded(sections);
		}
	}

	@Override
	public void onPropertyChanged(TrackSectionFactory sections, Locomotive2 source, LocomotiveProperty property, Object value) {
		if (owner.isOwnedByThis((ControlItem) source)) {
			owner.runOnUi(new NotifyTask(this, property, value, source));
		}
	}

	@Override
	public void run() {
		owner.syncLocsQuietly();
	}
}
