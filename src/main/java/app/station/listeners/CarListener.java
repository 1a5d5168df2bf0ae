package app.station.listeners;

import app.railway.control.CarProperty;
import app.railway.control.Direction;
import app.railway.control.InfoCategory;
import app.railway.control.LayoutBlockManager;
import app.railway.control.SegmentProperty;
import app.railway.control.Target;
import app.railway.control.TrackBlock;

/**
 * Events of a LayoutBlockManager and its Target items. onAdded reports the manager; the other
 * callbacks report single items. The same listener follows single cars (TrackBlock): their
 * property changes and the per-car callbacks at the end.
 */
public interface CarListener extends PropertyListener<TrackBlock, CarProperty> {

	/**
	 * Adds a new repository.
	 * @param _repo the repository
	 */
	void onAdded(LayoutBlockManager _repo);

	/**
	 * Updates a property.
	 * @param _repo the repository
	 * @param _item the item
	 * @param _property the property
	 * @param _value the new value
	 */
	void onItemPropertyChanged(LayoutBlockManager _repo, Target _item, SegmentProperty _property, Object _value);

	/**
	 * Adds a new item.
	 * @param _repo the repository
	 * @param _item the item
	 */
	void onItemAdded(LayoutBlockManager _repo, Target _item);

	/**
	 * Removes an item.
	 * @param _repo the repository
	 * @param _item the item
	 */
	void onItemRemoved(LayoutBlockManager _repo, Target _item);

	void onItemRange(TrackBlock _car, int _index, int _count);

	void onSignalChanged(TrackBlock _car, Target _lane);

	void onAttached(TrackBlock _car);

	void onCarChanged(TrackBlock _car);

	void onCarDirectionChanged(TrackBlock _car, Direction _direction);

	void onCarNumberChanged(TrackBlock _car, int _number);

	void onParamApplied(TrackBlock _car, float _value);

	void indexChanged(TrackBlock _car, int _index);

	void infoChanged(TrackBlock _car, InfoCategory _category);

	/** The car came to a stop: its decoder step went down to 0 (AbstractCar, RegisterTask). */
	default void onRegistered(TrackBlock _car) {
		// nothing by default
	}

}
