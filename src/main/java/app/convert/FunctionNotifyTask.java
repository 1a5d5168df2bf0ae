/*
 * Applies one captured car property change to the EcosController. A NAME change is passed as a
 * String to onCarRename. Any other kind, together with its value, goes to onCarChanged.
 */
package app.convert;

import app.railway.control.CarProperty;
import app.railway.control.TrackBlock;

class FunctionNotifyTask implements Runnable {
	final FunctionListener owner;
	final CarProperty kind;
	final Object value;
	final TrackBlock target;

	FunctionNotifyTask(FunctionListener owner, CarProperty kind, Object value, TrackBlock target) {
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.target = target;
	}

	@Override
	public void run() {
		CarProperty kind = this.kind;
		if (kind == CarProperty.NAME) {
			String arg = (String) value;
			owner.owner.onCarRename(arg, target);
		}
		else {
			owner.owner.onCarChanged(target, kind, value);
		}
	}
}
