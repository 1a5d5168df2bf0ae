/*
 * Registers a train with the item registry whenever its station state changes, so the registry
 * follows live trains.
 */
package accessory;

import app.railway.control.Train;
import app.station.listeners.EmptyDataListener;

class TrainForwarder extends EmptyDataListener {
	final ItemRegistry target;
	TrainForwarder(ItemRegistry target) {
		this.target = target;
	}
	@Override
	public void onStationStateChanged(Train train) {
		target.register(train);				
	}
	
}
