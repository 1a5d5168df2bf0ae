package accessory;

import app.railway.control.PortSource;
import app.util.ImmutableList2;
import app.util.Keyed;

import java.util.Collection;
import java.util.Iterator;

/**
 * Keyed value storage
 * 
 * 
 * @param <K>
 *            key type
 * @param <V>
 *            value type
 */
public abstract class KeyedWaitSet<K, V extends Keyed<K>, M extends KeyedWaitSet<K, V, M>>
		implements Iterable<V>, PortSource<K> {

	/**
	 * Elements
	 */
	protected final ImmutableList2<V> items;

	/**
	 * Create new instance
	 * 
	 * @param items
	 *            elements
	 */
	protected KeyedWaitSet(ImmutableList2<V> items) {
		this.items = items;
	}

	@Override
	public final int size2() {
		return items.size();
	}

	@SuppressWarnings("unchecked")
	private M self() {
		return (M) this;
	}

	/**
	 * Create new instance of this class with new data
	 * 
	 * @param items
	 *            elements
	 * @return new instance
	 */
	protected abstract M fromItems(ImmutableList2<V> items);

	/**
	 * Create new list with added (replaced) element
	 * 
	 * @param item
	 *            element
	 * @return new list
	 */
	public final M withItem(V item) {
		int index = indexOf(item.getKey());
		ImmutableList2<V> newItems;
		if (index < 0) {
			newItems = items.plus(item);
		} else
			newItems = items.replaceAt(index, item);
		// Select new data holder
		return fromItems(newItems);
	}

	/**
	 * Find item by key
	 * 
	 * @param key
	 *            the key
	 * @return item or {@code null} when not found
	 */
	public final V findByKey(K key) {
		for (V item : items) {
			if (item.getKey() == key)
				return item;
		}
		return null;
	}

	/**
	 * Retrieve number of items
	 * 
	 * @return item count
	 */
	public final int count() {
		return items.size();
	}

	/**
	 * Create new subset without matching item
	 * 
	 * @param key
	 *            key to exclude
	 * @return new list
	 */
	public final M withoutKey(K key) {
		// Fast paths for empty and single-item sets avoid an index search.
		switch (items.size()) {
		case 0:
			return empty();
		case 1:
			return items.first().getKey() == key ? empty() : self();
		}
		int index = indexOf(key);
		// Returns this same instance when the key is absent, so callers can detect "no change" by
		// identity.
		return index < 0 ? self() : fromItems(items.removeAt(index));
	}

	/**
	 * Adds every key in item order; duplicates are kept only if the target collection keeps them.
	 */
	@Override
	public final void collectPorts(Collection<? super K> keys) {
		Iterator<V> iterator2 = items.iterator();
		while (iterator2.hasNext()) {
			keys.add(iterator2.next().getKey());
		}
	}

	/**
	 * Create empty instance
	 * 
	 * @return instance
	 */
	protected abstract M empty();

	/**
	 * Query whether an item with the key exists
	 * 
	 * @param key
	 *            key to find
	 * @return {@code true} when found in collection
	 */
	public final boolean contains(K key) {
		Iterator<V> iterator2 = items.iterator();
		while (iterator2.hasNext()) {
			if (iterator2.next().getKey() == key)
				return true;
		}
		return false;
	}

	/**
	 * Equal only to an instance of the same concrete class with the same item content.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		@SuppressWarnings("unchecked")
		KeyedWaitSet<K, V, M> other = (KeyedWaitSet<K, V, M>) obj;
		return items.contentEquals(other.items);
	}

	/**
	 * Provide first elements
	 * 
	 * @return element or {@code null} when none
	 */
	public final V getFirst() {
		return items.isEmpty() ? null : items.first();
	}

	@Override
	public final int hashCode() {
		return items.hashCode();
	}

	/**
	 * Find index by key
	 * 
	 * @param key
	 *            key
	 * @return index, or -1 when not found
	 */
	public final int indexOf(K key) {
		int index = 0;
		for (V item : items) {
			if (item.getKey() == key)
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * Query whether storage is empty
	 * 
	 * @return {@code true} for empty storage
	 */
	public final boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public final Iterator<V> iterator() {
		return items.iterator();
	}

	@Override
	public String toString() {
		return "Waits: " + items;
	}
}
