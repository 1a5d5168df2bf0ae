/*
 * Applies one captured wagon property change to the EcosController. A NAME change goes only to
 * onWagonRename. Every other kind goes to onWagonChanged, and a DECODER change whose new Address
 * is enabled first calls syncWagon for that wagon.
 */
package app.convert;

import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import train.net.protocol.Address;

class DecoderNotifyTask implements Runnable {
	final DecoderListener owner;
	final WagonProperty kind;
	final Object value;
	final Wagon target;

	DecoderNotifyTask(DecoderListener owner, WagonProperty kind, Object value, Wagon target) {
		this.owner = owner;
		this.kind = kind;
		this.value = value;
		this.target = target;
	}

	@Override
	public void run() {
		WagonProperty kind = this.kind;
		if (kind == WagonProperty.NAME) {
			String value = (String) this.value;
			owner.owner.onWagonRename(value, target);
		}
		else {
			if (kind == WagonProperty.DECODER) {
				// The cast assumes the value of a DECODER change is an Address.
				if (((Address) value).isEnabled()) {
					owner.owner.syncWagon(target);
				}
			}
			owner.owner.onWagonChanged(target, kind, value);
		}
	}
}
