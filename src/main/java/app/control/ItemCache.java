package app.control;

import app.util.ImmutableList2;

/**
 * Collection of {@link Slot} items.
 */
public interface ItemCache<T> {

	/**
	 * Stores item together with value and returns a slot; the handling of existing entries is left
	 * to implementations.
	 */
	Slot<T> put(Slot<T> item, T value);
	
	/**
	 * @param id an item's identifier
	 * @return the item with that ID, if any
	 */
	Slot<T> find(Integer id);
	
	/**
	 * @return all items
	 */
	ImmutableList2<Slot<T>> getEntries();
	
	/**
	 * @param item the item to add
	 */
	void add(Slot<T> item);

	/**
	 * Removes every item.
	 */
	void clear();

	/**
	 * @param value an item value
	 * @return the item with that value, if any
	 */
	Slot<T> get(T value);
	
}
