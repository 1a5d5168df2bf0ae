package app.map.layer;

import accessory.CarManager;
import accessory.StationManager;
import app.control.ControlInterface;
import app.railway.control.AccessoryProperty;
import app.railway.control.Aspect;
import app.railway.control.Attribute2;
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
 * The booster's item listener (Block2's StationListener): property and state changes refresh the
 * step, disposal clears it; the other callbacks of the listener family do nothing.
 */
class BoosterListener implements StationListener<Block2, AccessoryProperty> {
	final BoosterStep booster;

	BoosterListener(BoosterStep booster) {
		this.booster = booster;
	}

	@Override
	public void onPropertyChanged(Block2 element, AccessoryProperty property, Object value) {
		booster.onCancel();
	}
	
	/**
	 * The cast requires every changed property to be a Block2. A change is handled as an add.
	 */
	@Override
	public void notifyDisposed(Attribute2 prop) {
		onAdded((Block2) prop);
	}
	
	@Override
	public void onBoosterChanged(Block2 element) {
		booster.onCancel();
	}
	
	public void onAdded(Block2 element) {
		// Clearing is queued through execute rather than done inside the callback.
		booster.execute(new CallbackTask(this, element));
	}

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

	@Override
	public void onTrainChanged(Block block, TrainSequence previous) {
	}

	@Override
	public void onItemsChanged(Block block, TrackItemSet previous) {
	}

	@Override
	public void onBoosterChanged(Block block, BoosterStatus previous) {
	}
}
