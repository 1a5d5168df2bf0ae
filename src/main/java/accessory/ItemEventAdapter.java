package accessory;

import app.railway.control.Train;
import app.station.listeners.EmptyDataListener;

/**
 * Passes train changes to a <code>TrainRoute</code>.
 */
class ItemEventAdapter extends EmptyDataListener {

	final TrainRoute trainRoute;

	ItemEventAdapter(TrainRoute trainRoute) {
		this.trainRoute = trainRoute;
	}

	@Override
	public void trainChanged(Train train) {
		// Only trainChanged is overridden here, and each changed train is passed to the route.
		trainRoute.onTrainChanged(train);
	}

}
