package app.station.listeners;

import app.railway.control.ItemProperty;
import app.railway.control.ModelRepository;
import app.railway.control.RollingStock;

/**
 * Events of a ModelRepository and of the RollingStock items it holds.
 */
public interface RouteListener extends Listener {

	/**
	 * Adds a new repository.
	 * @param _repo the repository
	 */
	void onAdded(ModelRepository _repo);

	/**
	 * Reports a change to the repository as a whole; onItemUpdated reports a single item.
	 */
	void onUpdated(ModelRepository _repo);

	/**
	 * Updates an item.
	 * @param _repo the repository
	 * @param _item the item
	 */
	void onItemUpdated(ModelRepository _repo, RollingStock _item);

	/**
	 * Updates a property.
	 * @param _repo the repository
	 * @param _item the item
	 * @param _property the property
	 * @param _value the new value
	 */
	void onItemPropertyChanged(ModelRepository _repo, RollingStock _item, ItemProperty _property, Object _value);

	/**
	 * Adds a new item.
	 * @param _repo the repository
	 * @param _item the item
	 */
	void onItemAdded(ModelRepository _repo, RollingStock _item);

	/**
	 * Removes an item.
	 * @param _repo the repository
	 * @param _item the item
	 */
	void onItemRemoved(ModelRepository _repo, RollingStock _item);
	
}
