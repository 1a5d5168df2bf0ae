/*
 * Applies one captured accessory property change to the EcosController. A NAME change sends its
 * String to onAccessoryRename. Other kinds call onAccessoryChanged with only the target and the
 * kind, leaving the new value out.
 */
package app.convert;

import app.railway.control.Controller;
import app.railway.control.LayoutProperty;

class SwitchNotifyTask implements Runnable {

	final SwitchListener owner;
	final LayoutProperty kind;
	final Object value;
	final Controller target;

	SwitchNotifyTask(SwitchListener owner, LayoutProperty kind, Object value, Controller target) {
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.target = target;
	}

	@Override
	public void run() {
		LayoutProperty kind = this.kind;
		if (kind == LayoutProperty.NAME) {
			String arg = (String) value;
			owner.owner.onAccessoryRename(arg, target);
		}
		else {
			owner.owner.onAccessoryChanged(target, kind);
		}
	}
}
