package accessory;

import app.railway.control.Aspect;
import app.railway.control.GroupSide;
import app.railway.control.ListenerNotifier;
import app.station.listeners.TrackListener;
import app.util.ImmutableSet;

/**
 * Delivers an aspect change of the owner track, on the given side, to each listener.
 */
class StateTask extends ListenerNotifier<TrackListener> {

	final BaseTrack owner;
	final GroupSide direction;
	final Aspect sink;
	
	StateTask(BaseTrack owner, ImmutableSet<TrackListener> listeners, GroupSide direction, Aspect sink) {
		super(listeners);
		this.owner = owner;
		this.direction = direction;
		this.sink = sink;
	}
	
	@Override
	protected void notifyListener(TrackListener e) {
		e.onAspect(this.owner, this.direction, this.sink);
	}
	
}
