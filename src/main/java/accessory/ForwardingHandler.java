package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.BaseTrackListener;
import app.util.ImmutableSet;

/**
 * Tells each listener in the given set that the owning track changed.
 */
class ForwardingHandler extends ListenerNotifier<BaseTrackListener> {
	
	final BaseTrack owner;
	
	ForwardingHandler(BaseTrack owner, ImmutableSet<BaseTrackListener> list) {
		super(list);
		this.owner = owner;
	}
	
	@Override
	protected void notifyListener(BaseTrackListener listener) {
		listener.onTrackChanged(this.owner);
	}
}
