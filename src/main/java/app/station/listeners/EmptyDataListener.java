package app.station.listeners;

import accessory.TrainManager;
import app.railway.control.BlockReservation;
import app.railway.control.Segment;
import app.railway.control.StationProperty;
import app.railway.control.Train;
import app.map.layer.StationAdapter;

/**
 * Both callbacks ignore the event, so a subclass overrides only what it needs. It is a station's
 * item listener (StationListener), as its subclasses use it.
 */
public class EmptyDataListener extends StationAdapter<Train, StationProperty> implements TrainListener {

	/**
	 * Creates a new {@code EmptyDataListener} instance.
	 */
	public EmptyDataListener() {
		// nothing
	}

	@Override
	public void onRemoved(Train _train) {
		// empty implementation
	}

	@Override
	public void onPropertyChanged(Train _train, StationProperty _property, Object _value) {
		// empty implementation
	}

	@Override
	public void onBlocksChanged(TrainManager _manager, Segment _train, BlockReservation _previous, boolean _directionChanged) {
		// empty implementation
	}

	@Override
	public void onDesiredSpeedChanged(TrainManager _manager, Segment _train) {
		// empty implementation
	}

	@Override
	public void onTrainStep(TrainManager _manager, Segment _train) {
		// empty implementation
	}

	@Override
	public void onRouteStateChanged(TrainManager _manager, Segment _train) {
		// empty implementation
	}

	@Override
	public void onTrainAdded(TrainManager _manager, Segment _train) {
		// empty implementation
	}

	@Override
	public void onTrainRemoved(TrainManager _manager, Segment _train) {
		// empty implementation
	}

	@Override
	public void onTrainsChanged(TrainManager _manager) {
		// empty implementation
	}

}
