/*
 * Passes an owner track and a train sequence to each StationListener's onTrainChanged when
 * ListenerNotifier calls notifyListener.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.railway.control.TrainSequence;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class PlaceTask extends ListenerNotifier<StationListener> {

	final BaseTrack owner;
	final TrainSequence context;
	
	/**
	 * The listener set is a raw ImmutableSet, so its element type is not checked when compiled.
	 */
	PlaceTask(BaseTrack owner, ImmutableSet listeners, TrainSequence context) {
		super(listeners);
		this.owner = owner;
		this.context = context;
	}
	
	@Override
	protected void notifyListener(StationListener e) {
		e.onTrainChanged(this.owner, this.context);
	}
	
}
