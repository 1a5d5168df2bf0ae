/*
 * Listener for two kinds of source. As a PropertyListener it receives property changes of a Train
 * keyed by StationProperty, and its own callbacks report StationManager changes for a Train and
 * TrainManager changes for a Segment. No method has a default body, so every implementer must
 * supply all of them.
 */
package app.station.listeners;

import accessory.StationManager;
import accessory.TrainManager;
import app.railway.control.BlockReservation;
import app.railway.control.Segment;
import app.railway.control.StationProperty;
import app.railway.control.Train;

/**
 * Station events (property changes, state changes, removal) and the events of the train
 * collection.
 */
public interface TrainListener extends PropertyListener<Train, StationProperty> {

	/**
	 * Reports a changed station.
	 * @param _manager the station manager
	 * @param _train the station
	 */
	void trainChanged(StationManager _manager, Train _train);

	/**
	 * Removes a station.
	 * @param _train the station
	 */
	void onRemoved(Train _train);

	/**
	 * Reports the blocks a train reserved before the change.
	 */
	void onBlocksChanged(TrainManager _manager, Segment _train, BlockReservation _previous, boolean _directionChanged);

	void onDesiredSpeedChanged(TrainManager _manager, Segment _train);

	void onTrainStep(TrainManager _manager, Segment _train);

	void onRouteStateChanged(TrainManager _manager, Segment _train);

	void onTrainAdded(TrainManager _manager, Segment _train);

	void onTrainRemoved(TrainManager _manager, Segment _train);

	void onTrainsChanged(TrainManager _manager);

}
