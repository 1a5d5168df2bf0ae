package app.convert;

import app.railway.control.ControlItem;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.LayoutProperty;
import app.station.listeners.BaseDeviceListener;

/**
 * Relays interlocking events about accessories to an EcosController. An owned accessory's property
 * change becomes a SwitchNotifyTask passed to runOnUi. A detached owned controller, or removal of
 * the whole service, passes this object to refresh, and its run calls syncAccessoriesQuietly.
 */
class SwitchListener extends BaseDeviceListener implements Runnable {

	final EcosController owner;

	SwitchListener(EcosController owner) {
		this.owner = owner;
	}

	@Override
	public void onControllerDetached(InterlockingService service, Controller source) {
		if (owner.isOwnedByThis((ControlItem) source)) {
			owner.refresh(this);
		}
	}

	@Override
	public void onAccessoryProperty(InterlockingService service, Controller source, LayoutProperty property, Object value) {
		if (owner.isOwnedByThis((ControlItem) source)) {
			owner.runOnUi(new SwitchNotifyTask(this, property, value, source));
		}
	}

	@Override
	public void onRemoved(InterlockingService source) {
		owner.refresh(this);
	}

	@Override
	public void run() {
		owner.syncAccessoriesQuietly();
	}
}
