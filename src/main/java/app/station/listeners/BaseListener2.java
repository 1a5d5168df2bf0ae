package app.station.listeners;

import accessory.CarManager;
import accessory.StationManager;
import app.control.ControlInterface;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.CarProperty;
import app.railway.control.Direction;
import app.railway.control.GroupSide;
import app.railway.control.InfoCategory;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.Target;
import app.railway.control.TrackBlock;
import app.railway.control.TrackItemSet;
import app.railway.control.Train;
import app.railway.control.TrainSequence;

/**
 * Car collection events; callbacks do nothing until overridden.
 */
public abstract class BaseListener2 extends ListenerAdapter implements SessionListener {

	/**
	 * Creates a new {@code BaseListener2} instance.
	 */
	public BaseListener2() {
		// nothing
	}

	@Override
	public void onPropertyChanged(TrackBlock _car, CarProperty _property, Object _value) {
		// empty implementation
	}

	@Override
	public void onAddressEvent(ControlInterface _inf, int _address, int _value1, int _value2) {
		// empty implementation
	}

	@Override
	public void onCarAdded(CarManager _manager, TrackBlock _car) {
		// empty implementation
	}

	@Override
	public void onCarRemoved(CarManager _manager, TrackBlock _car) {
		// empty implementation
	}

	@Override
	public void onCarsChanged(CarManager _manager) {
		// empty implementation
	}

	@Override
	public void onLaneChanged(CarManager _manager, TrackBlock _car, Target _lane) {
		// empty implementation
	}

	@Override
	public void onCarChanged(TrackBlock _car) {
		// empty implementation
	}

	@Override
	public void onCarDirectionChanged(TrackBlock _car, Direction _direction) {
		// empty implementation
	}

	@Override
	public void onCarNumberChanged(TrackBlock _car, int _number) {
		// empty implementation
	}

	@Override
	public void onParamApplied(TrackBlock _car, float _value) {
		// empty implementation
	}

	@Override
	public void indexChanged(TrackBlock _car, int _index) {
		// empty implementation
	}

	@Override
	public void infoChanged(TrackBlock _car, InfoCategory _category) {
		// empty implementation
	}

	@Override
	public void onBoosterChanged(Block2 _booster) {
		// empty implementation
	}

	@Override
	public void onStationAdded(StationManager _manager, Train _station) {
		// empty implementation
	}

	@Override
	public void onStationRemoved(StationManager _manager, Train _station) {
		// empty implementation
	}

	@Override
	public void onStationsChanged(StationManager _manager) {
		// empty implementation
	}

	@Override
	public void onStationStateChanged(Train _station) {
		// empty implementation
	}

	@Override
	public void bind(Train _station, StationState _state) {
		// empty implementation
	}

	@Override
	public void propertyChanged(StationManager _manager, Train _station, StationProperty _property, Object _value) {
		// empty implementation
	}

	@Override
	public void trainChanged(StationManager _manager, Train _station) {
		// empty implementation
	}

	@Override
	public void onTrackChanged(Block _block) {
		// empty implementation
	}

	@Override
	public void onSideChanged(Block _block, GroupSide _side) {
		// empty implementation
	}

	@Override
	public void onAspectChanged(Block _block, GroupSide _side, Aspect _aspect) {
		// empty implementation
	}

	@Override
	public void onTrainChanged(Block _block, TrainSequence _previous) {
		// empty implementation
	}

	@Override
	public void onItemsChanged(Block _block, TrackItemSet _previous) {
		// empty implementation
	}

	@Override
	public void onBoosterChanged(Block _block, BoosterStatus _previous) {
		// empty implementation
	}

}
