/*
 * A ListenerNotifier built over the given listener set. For each StationListener it is handed, it
 * calls onSideChanged with the BaseTrack and GroupSide fixed at construction.
 */
package accessory;

import app.railway.control.GroupSide;
import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class UpdateTask extends ListenerNotifier<StationListener> {

	final BaseTrack parent;
	final GroupSide context;

	UpdateTask(BaseTrack layout, ImmutableSet set, GroupSide group) {
		super(set);
		parent = layout;
		context = group;
	}

	@Override
	protected void notifyListener(StationListener handler) {
		handler.onSideChanged(parent, context);
	}
}
