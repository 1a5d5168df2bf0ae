/*
 * Adds or removes the single listener on a train type as ListenerSet reports that type entering or
 * leaving the set, so the listener follows the types currently in the set.
 */
package accessory;

import app.railway.control.Vehicle2;
import app.station.listeners.TrainTypeListener;

/**
 * Binds the one train type listener given here to each train type of the set (a train's type, a
 * station's train types) through the type's add and remove methods.
 */
public final class IssueRegistry extends ListenerSet<Vehicle2, TrainTypeListener> {

	public IssueRegistry(TrainTypeListener listener) {
		super(listener);
	}

	@Override
	public void onAdded(Vehicle2 type, TrainTypeListener listener) {
		type.addListener(listener);
	}

	@Override
	public void onRemoved(Vehicle2 type, TrainTypeListener listener) {
		type.removeListener(listener);
	}
}
