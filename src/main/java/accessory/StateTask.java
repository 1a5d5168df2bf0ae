/*
 * Delivers an aspect change for one side of a track. When notified, each StationListener receives
 * the owner track, the side and the aspect through onAspectChanged.
 */
package accessory;

import app.railway.control.Aspect;
import app.railway.control.GroupSide;
import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class StateTask extends ListenerNotifier<StationListener> {

	final BaseTrack owner;
	final GroupSide direction;
	final Aspect sink;
	
	/**
	 * The listeners arrive as a raw ImmutableSet, so their type is not checked when compiled.
	 */
	StateTask(BaseTrack owner, ImmutableSet listeners, GroupSide direction, Aspect sink) {
		super(listeners);
		this.owner = owner;
		this.direction = direction;
		this.sink = sink;
	}
	
	@Override
	protected void notifyListener(StationListener e) {
		e.onAspectChanged(this.owner, this.direction, this.sink);
	}
	
}
