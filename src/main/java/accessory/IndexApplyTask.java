package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

/**
 * Notifies station listeners about a changed index of a vehicle.
 */
class IndexApplyTask extends ListenerNotifier<CarListener> {
	/**
	 * Vehicle changed
	 */
	final AbstractCar owner;
	
	// what was changed
	final int index;
	
	/**
	 * Prepares arg
	 */
	IndexApplyTask(AbstractCar owner, ImmutableSet<CarListener> targets, int index) {
		super(targets);
		this.owner = owner;
		this.index = index;
	}
	
	@Override
	protected void notifyListener(CarListener target) {
		// Each target receives the vehicle and the index captured when this task was built.
		target.indexChanged(owner, index);
	}
}
