package accessory;

import app.railway.control.ElementId;
import app.railway.control.NamedItem;
import app.util.ImmutableSet;
import app.util.MapFactory;
import java.util.Map;

/** Tracks a set of items and maps them to the id value they are registered for.
 * @param <T> the type of keyed item to be managed
 */
public final class KeyedIndex<T extends NamedItem> {
	
	/** Maps from the id value to the items registered for this id. */
	private final Map<ElementId, ImmutableSet<T>> index = MapFactory.newHashMap();

	private void removeFromIndex(ElementId oldId, T item) {
		ImmutableSet<T> listed = index.get(oldId);
		// Unknown ids and items not listed are ignored.
		if (listed == null)
			return;
		ImmutableSet<T> remainders = listed.minus(item);
		if (remainders != listed) {
			// Empty sets are dropped, so the map only ever holds non-empty sets.
			if (remainders.isEmpty()) {
				index.remove(oldId);
			} else {
				index.put(oldId, remainders);
			}
		}
	}
	
	/** Accesses all items referring to a given id.
	 * @param id the id value of an item
	 * @return the registered items, or an empty set for an invalid id
	 */
	public ImmutableSet<T> get(ElementId id) {
		// Items with invalid ids are never indexed, so an empty set is returned for them.
		if (id.isValid()) {
			final ImmutableSet<T> result = this.index.get(id);
			if (result != null)
				return result;
		}
		return ImmutableSet.empty();
	}
	
	/** Removes all references from the index. */
	public void clear() {
		this.index.clear();
	}

	/** Registers an item for its id.
	 * If the item is already stored for the id, nothing happens.
	 * @param item the item to be registered
	 */
	public void add(T item) {
		ElementId id = item.getId();
		if (id.isValid()) {
			ImmutableSet<T> items = this.index.get(id);
			if (items == null) {
				this.index.put(id, ImmutableSet.of(item));
			} else {
				ImmutableSet<T> expandedItems = items.plus(item);
				// Identity shows whether the item was new, which avoids a needless put.
				if (expandedItems != items) {
					this.index.put(id, expandedItems);
				}
			}
		}
	}
	
	/** Adds an item to be tracked after its id has changed.
	 * @param oldId the id which the item is to be removed from; ignored if invalid
	 */
	public void reindex(T item, ElementId oldId) {
		if (oldId.isValid()) {
			// The entry under the old id is removed first, then the item is added under its
			// current id. If both ids are equal, the item ends up listed once.
			this.removeFromIndex(oldId, item);
		}
		this.add(item);
	}

	/** Removes an item from the tracking.
	 * @param item the item to be removed
	 */
	public void remove(T item) {
		ElementId id = item.getId();
		if (id.isValid()) {
			this.removeFromIndex(id, item);
		}
	}
}
