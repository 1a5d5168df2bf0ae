package accessory;

import app.railway.control.Wagon;
import app.station.listeners.CombinedListener;

/**
 * Attaching calls Wagon.setOwner, and detaching calls Wagon.setFunctionsInfo.
 */
public final class ItemCallbackDispatch
		extends ListenerSet<Wagon, CombinedListener> {

	public ItemCallbackDispatch(CombinedListener l) {
		super(l);
	}

	@Override
	public void attachTo(Wagon obj, CombinedListener l) {
		obj.setOwner(l);
	}

	@Override
	public void detachFrom(Wagon obj, CombinedListener l) {
		obj.setFunctionsInfo(l);
	}

}
