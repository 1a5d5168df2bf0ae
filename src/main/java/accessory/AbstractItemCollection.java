package accessory;

import app.railway.control.Attribute2;
import app.railway.control.ElementId;
import app.railway.control.ItemMatcher;
import app.railway.control.MessageSink;
import app.railway.control.NamedProperty;
import app.railway.control.SpeedSource;
import app.adapter.MessageCategory;
import app.station.listeners.Listener;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.ListFactory;
import app.util.MapFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Publishes item collection using a map.
 */
public abstract class AbstractItemCollection<T extends Attribute2<G,?>, G extends NamedProperty,L extends Listener> extends ListenableRegistry<L> implements ItemMatcher<T, G, L> {
	/**
	 * byName, ordered and index must hold the same items; every add and remove below updates all
	 * three under the lock.
	 */
	private final Map<String,T> byName;
	private final DequeList<T> ordered;
	private final KeyedIndex<T> index;
	/**
	 * 0 means no capacity limit.
	 */
	private int maxSize = 0;
	/** Lazily built snapshot of the items. Cleared upon any modification. */
	private ImmutableList2<T> sortedCache;
	
	protected AbstractItemCollection(TaskHost cb) {
		super(cb);
		byName = MapFactory.newHashMap();
		ordered = DequeList.empty();
		index = new KeyedIndex<>();
	}
	
	/**
	 * With an initial capacity.
	 */
	protected AbstractItemCollection(TaskHost cb,int capacity) {
		super(cb);
		byName = MapFactory.newHashMap(capacity);
		ordered = DequeList.withCapacity(capacity);
		index = new KeyedIndex<>();
	}
	
	/**
	 * Checks if this collection refers to the same objects as the other collection,
	 * in the same order.
	 * @param other the other list
	 * @return true if both hold the same items in the same order
	 */
	private synchronized boolean sameContents(Collection<T> other) {
		// Compares by identity and position, not equals. Sizes are checked first, so a shorter or
		// longer argument fails fast.
		int ns = other.size();
		if (byName.size() != ns) {
			// trivial non-equality
			return false;
		}
		if (ns > 0) {
			Iterator<T> all = ordered.iterator();
			for (T i : other) {
				if (!all.hasNext() || all.next() != i) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * @return true if a client connection is present
	 */
	public final boolean hasOwner() {
		return getConnection() != null;
	}
	
	/**
	 * Returns the capacity limit set by setCount, not the number of items; size() gives the count.
	 */
	@Override
	public final synchronized int getCount() {
		return maxSize;
	}
	
	/**
	 * Retrieves item by name.
	 * @param niz the name to retrieve
	 * @return the item or null
	 */
	@Override
	public final synchronized T getByName(String niz) {
		return byName.get(niz); // can be null
	}
	
	/**
	 * Compares this collection with the argument. If they differ, a client forwards
	 * the argument to its connection and returns an empty list; otherwise the
	 * argument is applied locally.
	 * @param other the collection to process
	 * @return an empty list if nothing has changed or the request was forwarded
	 */
	@Override
	public final ImmutableList2 getSubset(Collection other) {
		// Only the comparison runs under the lock. The forward or apply below runs outside it.
		if (sameContents(other)) {
			return ImmutableList2.empty(); // nothing has changed
		}
		ClientConnection cb = getConnection();
		// With a client connection the request is forwarded, and the local collection is not
		// changed here.
		if (cb != null) {
			cb.getDispatcher().sendSetChanges(getController(), this, other);
			return ImmutableList2.empty();
		}
		return filter(other);
	}
	
	@Override
	public final synchronized ImmutableSet<T> getByReference(
			ElementId id) {
		return index.get(id);
	}
	
	/**
	 * Updates index.
	 * @param key the key to use in index
	 * @param tmp the object to index
	 */
	public final synchronized void putByKey(ElementId key, T tmp) {
		// Called with the item's previous id, so the index can move the item from its old key.
		index.reindex(tmp, key);
	}
	
	/**
	 * Installs a new integer property value into the item.
	 * @param tmp the object to update
	 * @param property the property that has changed
	 * @param value the new property value
	 */
	public final void addItem(T tmp, G property, int value) {
		addItemWith(tmp, property, Integer.valueOf(value));
	}
	
	/**
	 * Applies a change to an item of this collection, making any necessary
	 * keys updates, and passes the change on to connected clients.
	 * @param tmp the object to update
	 * @param property the property that has changed
	 * @param value the value associated with the change.
	 */
	public final void addItemWith(T tmp, G property, Object value) {
		// The old value is read before setValue because it is needed for reindexing and for the
		// name sent to clients.
		Object old = tmp.getValue(property);
		// Reindexing and the hook run only when setValue reports a change; the broadcast below
		// runs either way.
		if (tmp.setProperty(property, value)) {
			if (property.isId()) {
				putByKey((ElementId) old, tmp);
			}
			onPropertyChanged(tmp, property, old);
		}
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			// When the name itself changed, clients still know the item by its old name, so the
			// old name is sent.
			String niz = property.isName() ? (String)old : tmp.getName();
			server.getClientManager().sendPropertyChange(getController(), niz, property, value);
		}
	}
	
	/**
	 * Updates name. If the old name does not map to the value object,
	 * nothing is changed.
	 * @param base the old name
	 * @param tmp the value object for update
	 */
	public final synchronized void putItem(String base, T tmp) {
		// Renames only if the old name maps to this very object. ordered and index are left as
		// they are.
		if (byName.get(base) == tmp) {
			byName.remove(base);
			byName.put(tmp.getName(), tmp);
		}
	}

	@Override
	public boolean canRemove(T source) {
		return containsItem(source);
	}
	
	/**
	 * Adds an item to this collection. With a client connection the addition
	 * is forwarded to the connection, unless an item of that name is present.
	 */
	public final boolean add(T item) {
		ClientConnection cb = getConnection();
		if (cb != null) {
			// A name already present is rejected without contacting the connection.
			if (containsItem(item)) {
				return false;
			}
			cb.getDispatcher().sendAdd(getController(), item);
			return true;
		}
		return canAdd(item);
	}
	
	@Override
	public void removeItem(T source, G property, Object value) {
		sendProperty(source,property,value);
	}
	
	/**
	 * Called after a property of an item has changed.
	 * @param tmp the changed object
	 * @param property the changed property
	 * @param value the previous value
	 */
	protected abstract void onPropertyChanged(T tmp, G property, Object value);
	
	/**
	 * Reports a message to the message sink, or to standard error if there is none.
	 * 
	 * @param info the message to show
	 */
	protected final void reportError(String info) {
		// Falls back to standard error when there is no message sink.
		MessageSink sink = this.getRoutes().getSignal();
		if (sink != null) {
			sink.setName(info);
		} else {
			System.err.println(info);
		}
	}
	
	/**
	 * Disposes all elements of the argument. May be used by subclasses in their disposal hooks.
	 * @param toBeDisposed the elements to dispose
	 */
	protected final void disposeAll(Collection<T> toBeDisposed) {
		// A null or empty collection does nothing.
		if (toBeDisposed == null) {
			return;
		}
		if (!toBeDisposed.isEmpty()) {
			for (T egg:  toBeDisposed) {
				egg.dispose();
			}
		}
	}

	/**
	 * Adds item to this collection if not present already (by name).
	 * If the collection is full, does not add anything
	 * and returns false.
	 * @param egg the item to add
	 * @return false if capacity exceeded or the name is already taken
	 */
	protected final synchronized boolean addIfAbsent(T egg) {
		// A capacity of 0 means no limit; otherwise additions stop once the count reaches maxSize.
		if (maxSize > 0 && byName.size() >= maxSize) {
			return false;
		}
		String name = egg.getName();
		// Put-then-restore avoids a second lookup. On a name clash the existing item keeps its
		// slot and nothing else changes.
		T old = byName.put(name, egg);
		if (old == null) {
			ordered.add(egg);
			index.add(egg);
			invalidateCache(egg);
			return true;
		}
		// Re-adding the same object returns false and leaves the map as it was.
		if (old == egg) {
			return false;
		}
		// false, but restore old
		byName.put(name, old);
		return false;
	}
	
	/**
	 * Removes the element by name.
	 * @param base the name of item to remove
	 * @return the removed element, if present, null otherwise
	 */
	protected final synchronized T removeByName(String base) {
		T rem = byName.remove(base);
		if (rem != null) {
			// Removal must reach all three structures and the snapshot, just as addIfAbsent fills
			// them.
			ordered.remove(rem);
			index.remove(rem);
			invalidateCache(null);
		}
		return rem;
	}
	
	/**
	 * Tells that some item was removed or added, or clears the cache.
	 * Subclasses overriding must call it to ensure
	 * valid value on return from getter.
	 * @param removed removed or added element, if known.
	 */
	protected void invalidateCache(T removed) {
		// The snapshot is rebuilt on the next getAll. Any change to membership or order must call
		// this, or getAll returns stale contents.
		sortedCache = null;
	}
	
	/**
	 * Forwards a property change to the client connection, or applies it locally.
	 * @param tp the item
	 * @param vl the property
	 * @param value the value
	 */
	public final void sendProperty(T tp, G vl, Object value) {
		ClientConnection ucf = getConnection();
		if (ucf != null) {
			ucf.getDispatcher().sendPropertyValue(getController(), tp.getName(), vl, value);
		} else {
			addItemWith(tp, vl, value);
		}
	}
	
	@Override
	public final synchronized boolean contains(String baseAdjust) {
		return byName.containsKey(baseAdjust);
	}
	
	/**
	 * Generates unique name.
	 * @param prefix the prefix
	 * @param suffix the suffix, to be added between prefix and serial number
	 * @return unique name candidate (not registered yet)
	 */
	protected final synchronized String uniqueName(String prefix, String suffix) {
		int i = 1;
		String retVal = prefix;
		// Example with prefix "Loco" and suffix "_": tries "Loco", then "Loco_2", "Loco_3" and so
		// on, so the first numbered name is 2.
		for (;contains(retVal);retVal = prefix+suffix+i) {
			++i;
		}
		return retVal;
	}

	/**
	 * Removes items from a list, whose names are present in this collection.
	 * @param in the input collection
	 * @return filtered copy
	 */
	protected final List<T> filterNew(Collection<T> in) {
		// The empty case returns ImmutableList2.empty(); otherwise a new list from ListFactory is
		// returned.
		if (in.isEmpty()) {
			return ImmutableList2.empty();
		}
		List<T> retVal = ListFactory.newList();
		for (T tmp: in) {
			// Each name is checked separately, and duplicates within the input are not removed;
			// two new items with one name are both kept.
			if (getByName(tmp.getName()) == null) {
				retVal.add(tmp);
			}
		}
		return retVal;
	}
	
	/**
	 * Sets the capacity
	 * @param idx the maximum number of items, 0 for no limit
	 */
	@Override
	public final synchronized  void setCount(int idx) {
		this.maxSize = idx;
	}
	
	/**
	 * @param tp the item to check
	 * @return true if an item of that name is present
	 */
	public final boolean containsItem(T tp) {
		String niz = tp.getName();
		return contains(niz);
	}
	
	@Override
	public final Iterator<T> iterator() {
		// Iterates the cached snapshot, so later changes to the collection do not affect an
		// iteration in progress.
		return getAll().iterator();
	}
	
	/**
	 * Retrieves the model controller for this collection.
	 * @return the edit event target
	 */
	protected abstract MessageCategory getController();
	
	/**
	 * Removes all items from this collection.
	 */
	protected final synchronized void clearAll() {
		byName.clear();
		ordered.clear();
		index.clear();
		invalidateCache(null);
	}

	/**
	 * Retrieves the live collection of items.
	 * @return the values
	 */
	protected final synchronized Collection<T> getItems() {
		// Returns the live list, not a copy. Changes made through it bypass byName, index and the
		// cache.
		return ordered;
	}
	
	@Override
	public final synchronized int size() {
		return ordered.size();
	}
	
	@Override
	public final synchronized ImmutableList2<T> getAll() {
		// Built lazily from ordered and shared by all callers until the next invalidateCache.
		if (sortedCache == null) {
			sortedCache = ImmutableList2.copyOf(ordered);
		}
		return sortedCache;
	}
}
