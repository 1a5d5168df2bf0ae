/*
 * Notifier task that tells each CombinedListener in the given set that flag i of an AbstractWagon
 * changed.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CombinedListener;
import app.util.ImmutableSet;

class ZoneIndexTask extends ListenerNotifier<CombinedListener> {

	final AbstractWagon zone;
	final int i;

	ZoneIndexTask(AbstractWagon l, ImmutableSet c, int i) {
		super(c);
		this.zone = l;
		this.i = i;
	}

	@Override
	protected void notifyListener(CombinedListener c) {

		c.onFlagChanged(zone, i);
	}
}
