/*
 * Notifier task that passes one booster status change of a BaseTrack to each StationListener in
 * the set given to the constructor.
 */
package accessory;

import app.railway.control.BoosterStatus;
import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class ChangeTask2 extends ListenerNotifier<StationListener> {

	final BaseTrack owner;
	final BoosterStatus event;

	ChangeTask2(BaseTrack l, ImmutableSet c, BoosterStatus i) {
		super(c);
		this.owner = l;
		this.event = i;
	}

	@Override
	protected void notifyListener(StationListener c) {

		c.onBoosterChanged(owner, event);
	}
}
