/*
 * Applies one captured locomotive property change to the EcosController. A NAME change is cast to
 * String and sent to onLocRename. Every other kind goes to onLocChanged with its raw value.
 */
package app.convert;

import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;

class NotifyTask implements Runnable {

	final DeviceListener owner;
	final LocomotiveProperty kind;
	final Object value;
	final Locomotive2 target;

	NotifyTask(DeviceListener owner, LocomotiveProperty kind, Object value, Locomotive2 target) {
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.target = target;
	}

	@Override
	public void run() {
		LocomotiveProperty kind = this.kind;
		if (kind == LocomotiveProperty.NAME) {
			String value = (String) this.value;
			owner.owner.onLocRename(value, target);
		}
		else {
			owner.owner.onLocChanged(target, kind, value);
		}
	}
}
