/*
 * Notifier task that passes one direction change of an AbstractWagon to each CombinedListener in
 * the set given to the constructor.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.ListenerNotifier;
import app.station.listeners.CombinedListener;
import app.util.ImmutableSet;

class ItemTask2 extends ListenerNotifier<CombinedListener> {

	final AbstractWagon zone;
	final Direction item;

	ItemTask2(AbstractWagon l, ImmutableSet c, Direction i) {
		super(c);
		this.zone = l;
		this.item = i;
	}

	@Override
	protected void notifyListener(CombinedListener c) {

		c.onDirectionChanged(zone, item);
	}
}
