/*
 * Carries one owner track and its new item set to station listeners. The inherited
 * ListenerNotifier, built from the given listener set, decides when notifyListener runs and for
 * which listeners.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.TrackItemSet;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class ActionTask extends ListenerNotifier<StationListener> {

	final BaseTrack owner;
	final TrackItemSet value;
	
	ActionTask(BaseTrack owner, ImmutableSet listeners, TrackItemSet value) {
		super(listeners);
		this.owner = owner;
		this.value = value;
	}
	
	@Override
	protected void notifyListener(StationListener listener) {
		// Each listener gets the same owner and item set that were captured when the task was
		// built.
		listener.onItemsChanged(owner, value);
	}
}
