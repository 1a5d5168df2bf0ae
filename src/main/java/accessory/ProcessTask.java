/*
 * Carries a block, a car property and a value. When ListenerNotifier calls notifyListener, it
 * hands all three to that StationListener's onPropertyChanged. The fields are final and set once.
 */
package accessory;

import app.railway.control.CarProperty;
import app.railway.control.ListenerNotifier;
import app.railway.control.TrackBlock;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class ProcessTask extends ListenerNotifier<StationListener> {

	final CarManager owner;
	final TrackBlock firstArg;
	final CarProperty secondArg;
	/**
	 * Typed Object, so its run-time type is not checked here; it is passed on exactly as given.
	 */
	final Object thirdArg;
	
	ProcessTask(CarManager owner, ImmutableSet<StationListener> listeners, TrackBlock firstArg, CarProperty secondArg, Object thirdArg) {
		super(listeners);
		this.owner = owner;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
		this.thirdArg = thirdArg;
	}
	
	@Override
	protected void notifyListener(StationListener e) {
		e.onPropertyChanged(this.firstArg, this.secondArg, this.thirdArg);
	}
	
}
