package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.TrackItemSet;
import accessory.TrackListener;
import app.util.ImmutableSet;

/**
 * Carries a changed item set and passes it, with its owning track, to each track listener.
 */
class ActionTask extends ListenerNotifier<TrackListener> {

	final BaseTrack owner;
	final TrackItemSet value;
	
	ActionTask(BaseTrack owner, ImmutableSet listeners, TrackItemSet value) {
		super(listeners);
		this.owner = owner;
		this.value = value;
	}
	
	@Override
	protected void notifyListener(TrackListener listener) {
		listener.itemsChanged(owner, value);
	}
}
