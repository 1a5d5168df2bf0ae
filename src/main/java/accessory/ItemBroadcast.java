/*
 * Reports a locomotive's range to a SensorListener; the function count and speed are read from the
 * locomotive when each listener is notified, not at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

class ItemBroadcast extends ListenerNotifier<SensorListener> {

	final AbstractLocomotive locomotive;

	ItemBroadcast(final AbstractLocomotive loc, ImmutableSet<SensorListener> listener) {
		super(listener);
		locomotive = loc;
	}

	@Override
	protected void notifyListener(final SensorListener listener) {
		listener.onRangeChanged(locomotive, locomotive.getFunctionCount(), locomotive.getSpeed4());
	}

}
