package accessory;

import app.railway.control.GroupSide;
import app.railway.control.ListenerNotifier;
import app.station.listeners.StationHandler;
import app.util.ImmutableSet;

/**
 * Calls apply on every handler in the set, each time with the layout and group side given at
 * construction.
 */
class UpdateTask extends ListenerNotifier<StationHandler> {

	final BaseTrack parent;
	final GroupSide context;

	UpdateTask(BaseTrack layout, ImmutableSet<StationHandler> set, GroupSide group) {
		super(set);
		parent = layout;
		context = group;
	}

	@Override
	protected void notifyListener(StationHandler handler) {
		handler.apply(parent, context);
	}
}
