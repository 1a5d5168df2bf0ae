/*
 * Implements every StationListener callback with an empty body. A subclass overrides only the
 * events it handles and silently ignores the rest: properties, boosters, address events, cars,
 * stations, and block track, side, aspect, train, item and booster changes. The type parameters
 * are the item and property types passed to onPropertyChanged.
 */
package app.map.layer;

import accessory.CarManager;
import accessory.StationManager;
import app.control.ControlInterface;
import app.railway.control.Aspect;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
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
import app.station.listeners.StationListener;

/**
 * An item listener of the StationListener family whose callbacks do nothing until overridden
 * (the widgets' booster and station listeners).
 */
public abstract class StationAdapter<T, G> implements StationListener<T, G> {

	@Override
	public void onPropertyChanged(T item, G property, Object value) {
	}

	/**
	 * Overload for a booster object itself; the Block overload further down carries a block's
	 * previous BoosterStatus instead.
	 */
	@Override
	public void onBoosterChanged(Block2 booster) {
	}

	/**
	 * Receives an address and two raw values from a control interface; ignored unless overridden.
	 */
	@Override
	public void onAddressEvent(ControlInterface inf, int address, int value1, int value2) {
	}

	@Override
	public void onCarAdded(CarManager manager, TrackBlock car) {
	}

	@Override
	public void onCarRemoved(CarManager manager, TrackBlock car) {
	}

	@Override
	public void onCarsChanged(CarManager manager) {
	}

	@Override
	public void onLaneChanged(CarManager manager, TrackBlock car, Target lane) {
	}

	@Override
	public void onCarChanged(TrackBlock car) {
	}

	@Override
	public void onCarDirectionChanged(TrackBlock car, Direction direction) {
	}

	@Override
	public void onCarNumberChanged(TrackBlock car, int number) {
	}

	@Override
	public void onParamApplied(TrackBlock car, float value) {
	}

	@Override
	public void indexChanged(TrackBlock car, int index) {
	}

	@Override
	public void infoChanged(TrackBlock car, InfoCategory category) {
	}

	@Override
	public void onStationAdded(StationManager manager, Train station) {
	}

	@Override
	public void onStationRemoved(StationManager manager, Train station) {
	}

	@Override
	public void onStationsChanged(StationManager manager) {
	}

	@Override
	public void onStationStateChanged(Train station) {
	}

	@Override
	public void bind(Train station, StationState state) {
	}

	@Override
	public void propertyChanged(StationManager manager, Train station, StationProperty property, Object value) {
	}

	@Override
	public void trainChanged(StationManager manager, Train station) {
	}

	@Override
	public void onTrackChanged(Block block) {
	}

	@Override
	public void onSideChanged(Block block, GroupSide side) {
	}

	@Override
	public void onAspectChanged(Block block, GroupSide side, Aspect aspect) {
	}

	/**
	 * The block callbacks pass the previous value, so an override can compare it with the block's
	 * current state.
	 */
	@Override
	public void onTrainChanged(Block block, TrainSequence previous) {
	}

	@Override
	public void onItemsChanged(Block block, TrackItemSet previous) {
	}

	/**
	 * Shares its name with the Block2 overload; which one runs is decided by the declared argument
	 * types at the call.
	 */
	@Override
	public void onBoosterChanged(Block block, BoosterStatus previous) {
	}

}
