/*
 * Notifier that reports its owning track to each station listener in the given set by calling
 * onTrackChanged.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class ForwardingHandler extends ListenerNotifier<StationListener> {
	
	final BaseTrack owner;
	
	ForwardingHandler(BaseTrack owner, ImmutableSet list) {
		super(list);
		this.owner = owner;
	}
	
	@Override
	protected void notifyListener(StationListener listener) {
		listener.onTrackChanged(this.owner);
	}
}
