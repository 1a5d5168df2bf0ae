/*
 * Announces a locomotive to a SensorListener through onAdded; only the locomotive is stored, while
 * the listener set goes to the ListenerNotifier base.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

class ItemBroadcastSimple extends ListenerNotifier<SensorListener> {

	final AbstractLocomotive locomotive;

	ItemBroadcastSimple(final AbstractLocomotive loc, ImmutableSet<SensorListener> listener) {
		super(listener);
		locomotive = loc;
	}

	@Override
	protected void notifyListener(final SensorListener listener) {
		listener.onAdded(locomotive);
	}

}
