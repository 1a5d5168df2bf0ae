package app.station.listeners;

import app.railway.control.LayoutBlockManager;
import app.railway.control.SegmentProperty;
import app.railway.control.Target;

/**
 * Events of a LayoutBlockManager and its Target items. onAdded reports the manager; the other
 * callbacks report single items.
 */
public interface CarListener extends Listener {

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

}
