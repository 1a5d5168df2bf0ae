/*
 * Extends PropertyListener with callbacks for cars, car managers, stations, station managers,
 * boosters and single blocks. None of these has a default, so a concrete implementer must provide
 * every one; only notifyDisposed comes with an empty default from PropertyListener. The type
 * parameters bind only onPropertyChanged and every other callback uses fixed types, so the same
 * set applies whatever T and G are.
 */
package app.station.listeners;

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
import app.railway.control.Train;
import app.railway.control.TrainSequence;
import app.railway.control.TrackItemSet;

/**
 * Events of stations, cars and the collections that hold them, besides the property changes of
 * the item it listens to.
 *
 * @param <T> item type
 * @param <G> property type
 */
public interface StationListener<T, G> extends PropertyListener<T, G> {

	/**
	 * Reports an event at an interface address.
	 */
	void onAddressEvent(ControlInterface _inf, int _address, int _value1, int _value2);

	/**
	 * Car manager callbacks pass the CarManager first. onCarsChanged names no car, so an override
	 * must read the manager again.
	 */
	void onCarAdded(CarManager _manager, TrackBlock _car);

	void onCarRemoved(CarManager _manager, TrackBlock _car);

	void onCarsChanged(CarManager _manager);

	void onLaneChanged(CarManager _manager, TrackBlock _car, Target _lane);

	void onCarChanged(TrackBlock _car);

	void onCarDirectionChanged(TrackBlock _car, Direction _direction);

	void onCarNumberChanged(TrackBlock _car, int _number);

	void onParamApplied(TrackBlock _car, float _value);

	void indexChanged(TrackBlock _car, int _index);

	void infoChanged(TrackBlock _car, InfoCategory _category);

	/**
	 * Overloaded by onBoosterChanged(Block, BoosterStatus) below. A one-argument override handles
	 * only the Block2 form.
	 */
	void onBoosterChanged(Block2 _booster);

	/**
	 * Stations are typed Train here, and every station manager callback passes the StationManager
	 * first.
	 */
	void onStationAdded(StationManager _manager, Train _station);

	void onStationRemoved(StationManager _manager, Train _station);

	void onStationsChanged(StationManager _manager);

	void onStationStateChanged(Train _station);

	/**
	 * Reports the state a station is bound to.
	 */
	void bind(Train _station, StationState _state);

	/**
	 * Reports a property change of a station, with its manager (StationManager.onPropertyChanged).
	 */
	void propertyChanged(StationManager _manager, Train _station, StationProperty _property, Object _value);

	/**
	 * Reports a station's state change, with its manager (StationManager.notifyStateChanged).
	 */
	void trainChanged(StationManager _manager, Train _station);

	/*
	 * The callbacks of one block (Block.addListener), as BaseTrack's notifiers send them; the
	 * previous value is passed where the block changed one.
	 */

	void onTrackChanged(Block _block);

	/**
	 * Reports only the side, unlike onAspectChanged, which also carries the Aspect.
	 */
	void onSideChanged(Block _block, GroupSide _side);

	void onAspectChanged(Block _block, GroupSide _side, Aspect _aspect);

	void onTrainChanged(Block _block, TrainSequence _previous);

	void onItemsChanged(Block _block, TrackItemSet _previous);

	void onBoosterChanged(Block _block, BoosterStatus _previous);

}
