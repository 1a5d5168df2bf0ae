/*
 * ListenerSet hooks for Wagon objects: an added wagon receives the listener through setOwner, and
 * a removed one receives it through setFunctionsInfo.
 */
package accessory;

import app.railway.control.Wagon;
import app.station.listeners.CombinedListener;

public final class ItemCallbackDispatch
		extends ListenerSet<Wagon, CombinedListener> {

	public ItemCallbackDispatch(CombinedListener l) {
		super(l);
	}

	@Override
	public void onAdded(Wagon obj, CombinedListener l) {
		obj.setOwner(l);
	}

	@Override
	public void onRemoved(Wagon obj, CombinedListener l) {
		obj.setFunctionsInfo(l);
	}

}
