/*
 * Reports an error from a SignalTaskDispatcher to error listeners, with an index and an address.
 * The listener set goes to the ListenerNotifier base, and each notified handler gets the same
 * three values.
 */
package accessory;

import app.railway.control.Address2;
import app.railway.control.ListenerNotifier;
import app.station.listeners.ErrorListener;
import app.util.ImmutableSet;

class ParamCallTask extends ListenerNotifier<ErrorListener> {
	final SignalTaskDispatcher          owner;
	final int                           index;
	final Address2    value;

	ParamCallTask(final SignalTaskDispatcher owner, ImmutableSet all,
			int index, Address2 value) {
		super(all);
		this.owner = owner;
		this.index = index;
		this.value = value;
	}

	@Override
	public void notifyListener(ErrorListener handler) {
		handler.onError(owner, index, value);
	}
}
