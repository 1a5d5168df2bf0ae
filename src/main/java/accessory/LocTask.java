/*
 * Packages one wagon property change, the WagonSet, Wagon, WagonProperty and payload given at
 * construction, for the ListenerNotifier base; notifyListener passes those four values unchanged
 * to onWagonPropertyChanged of whichever listener the base hands in.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.station.listeners.WagonListener;
import app.util.ImmutableSet;

class LocTask extends ListenerNotifier<WagonListener> {
	final WagonSet loc;
	final Wagon visitor;
	final WagonProperty callback;
	final Object payload;

	LocTask(
		final WagonSet loc,
		final ImmutableSet listeners,
		final Wagon visitor,
		final WagonProperty callback,
		final Object payload
	) {
		super(listeners);
		this.loc = loc;
		this.visitor = visitor;
		this.callback = callback;
		this.payload = payload;
	}

	@Override
	protected void notifyListener(final WagonListener listener) {
		listener.onWagonPropertyChanged(loc, visitor, callback, payload);
	}

}
