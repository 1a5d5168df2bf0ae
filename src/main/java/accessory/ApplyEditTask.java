package accessory;

import app.railway.control.InfoCategory;
import app.railway.control.ListenerNotifier;
import app.station.listeners.CarListener;
import app.util.ImmutableSet;

/**
 * Notifies station listeners about a changed info category of a vehicle.
 */
class ApplyEditTask extends ListenerNotifier<CarListener> {
	/**
	 * Vehicle changed
	 */
	final AbstractCar owner;
	
	// what exactly was changed
	final InfoCategory change;
	
	/**
	 * Prepares arg
	 */
	ApplyEditTask(AbstractCar owner, ImmutableSet<CarListener> targets, InfoCategory category) {
		super(targets);
		this.owner = owner;
		this.change = category;
	}
	
	@Override
	protected void notifyListener(CarListener target) {
		// Every target receives the vehicle and category captured when this task was built, not
		// values read at notification time.
		target.infoChanged(owner, change);
	}
}
