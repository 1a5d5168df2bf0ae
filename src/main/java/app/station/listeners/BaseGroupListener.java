package app.station.listeners;

import accessory.CarManager;
import accessory.StationManager;
import app.control.ControlInterface;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.Direction;
import app.railway.control.ElementAttribute;
import app.railway.control.GroupSide;
import app.railway.control.InfoCategory;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.Target;
import app.railway.control.TrackBlock;
import app.railway.control.Train;
import app.railway.control.TrainSequence;
import app.railway.control.TrackItemSet;

/**
 * Listener on one block (the listener type Block.addListener takes) whose callbacks are all
 * no-ops, so a subclass overrides only the block changes it follows: attribute changes (a
 * property change of the block), aspect, booster and train changes. The station callbacks of the
 * listener type do not concern a block listener and stay empty.
 */
public abstract class BaseGroupListener implements StationListener<Block, ElementAttribute> {

	public void onAttributeChanged(Block block, ElementAttribute attribute, Object oldValue) {
		// nothing
	}

	public void onAspectChanged(Block block, GroupSide side, Aspect aspect) {
		// nothing
	}

	public void onBoosterChanged(Block block, BoosterStatus status) {
		// nothing
	}

	public void onTrainChanged(Block block, TrainSequence train) {
		// nothing
	}

	@Override
	public void onItemsChanged(Block block, TrackItemSet items) {
		// nothing
	}

	@Override
	public void onSideChanged(Block block, GroupSide side) {
		// nothing
	}

	@Override
	public void onTrackChanged(Block block) {
		// nothing
	}

	/** A property change of the block is an attribute change. */
	@Override
	public void onPropertyChanged(Block block, ElementAttribute attribute, Object value) {
		onAttributeChanged(block, attribute, value);
	}

	@Override
	public void onAddressEvent(ControlInterface _inf, int _address, int _value1, int _value2) {
	}

	@Override
	public void onCarAdded(CarManager _manager, TrackBlock _car) {
	}

	@Override
	public void onCarRemoved(CarManager _manager, TrackBlock _car) {
	}

	@Override
	public void onCarsChanged(CarManager _manager) {
	}

	@Override
	public void onLaneChanged(CarManager _manager, TrackBlock _car, Target _lane) {
	}

	@Override
	public void onCarChanged(TrackBlock _car) {
	}

	@Override
	public void onCarDirectionChanged(TrackBlock _car, Direction _direction) {
	}

	@Override
	public void onCarNumberChanged(TrackBlock _car, int _number) {
	}

	@Override
	public void onParamApplied(TrackBlock _car, float _value) {
	}

	@Override
	public void indexChanged(TrackBlock _car, int _index) {
	}

	@Override
	public void infoChanged(TrackBlock _car, InfoCategory _category) {
	}

	@Override
	public void onBoosterChanged(Block2 _booster) {
	}

	@Override
	public void onStationAdded(StationManager _manager, Train _station) {
	}

	@Override
	public void onStationRemoved(StationManager _manager, Train _station) {
	}

	@Override
	public void onStationsChanged(StationManager _manager) {
	}

	@Override
	public void onStationStateChanged(Train _station) {
	}

	@Override
	public void bind(Train _station, StationState _state) {
	}

	@Override
	public void propertyChanged(StationManager _manager, Train _station, StationProperty _property, Object _value) {
	}

	@Override
	public void trainChanged(StationManager _manager, Train _station) {
	}
}
