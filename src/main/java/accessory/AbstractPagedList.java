package accessory;

import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.Bounded;
import app.railway.control.Pairing2;
import app.station.listeners.ListenerBinding;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.ListFactory;
import app.util.SynchronizedList;
import java.util.List;

/**
 * Represents an abstract paged list of a specific M type having also a L listener type base.
 * 
 * @param <M>
 *            the managed type
 * @param <L>
 *            the listener type
 */
public abstract class AbstractPagedList<M extends Bounded, L extends ListenerBinding<?, ?>> implements Pairing2<M, L> {

	/** The listeners. */
	private final SynchronizedList<L> listeners = SynchronizedList.empty();
	
	/**
	 * Represents the associated items
	 */
	private final DequeList<M> items = DequeList.empty();
	/**
	 * Holds the count.
	 */
	private int count = 0;
	
	/**
	 * Holds the settings.
	 */
	private final InterfaceSlot settings;

	/**
	 * Construct a new instance.
	 */
	public AbstractPagedList(InterfaceSlot settings) {
		// settings may be null; isEnabled then reports false instead of failing.
		super();
		this.settings = settings;
	}

	/**
	 * Returns the item at a specific index.
	 * 
	 * @param index
	 *            the index
	 * @return the item at
	 */
	public final synchronized M getItem(int index) {
		// Slot 0 holds the null placeholder added by loadUpTo, so valid indexes start at 1; index
		// 0 or anything past the end yields null.
		if (index > 0 && index < this.items.size())
			return items.get(index);
		// return result
		return null;
	}

	/**
	 * Creates the item.
	 * <p>
	 * Constructs a new item object for a page.
	 * 
	 * @param order
	 *            -the one-based page number.
	 * @param index
	 *            -the one-based index of the first item in the page
	 * @return the m
	 */
	protected abstract M createItem(int order, int index);

	/**
	 * Refreshes the list
	 */
	public void refresh() {
		// takeAll empties the list under the lock. The items are disposed after that lock is
		// released, because refresh itself is not synchronized.
		final List<M> items = takeAll();
		removeAll(items);
	}

	/**
	 * Removes specific item from the list and disposes it.
	 * 
	 * Note: the method does not notify the list listeners. All list modifications must be agreed with the client prior to doing so.
	 * 
	 * @param item
	 *            the item.
	 */
	protected abstract void onRemoved(M item);

	/**
	 * Adds a listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void addListener(final L listener) {
		listeners.add(listener);
	}

	/**
	 * Removes all items from the list and disposes them
	 * 
	 * @param items
	 *            the item list
	 */
	protected void removeAll(List<M> items) {
		if (items != null && !items.isEmpty()) {
			for (final M m : items)
				dispose(m);
		}
	}

	/**
	 * Remove items from the list.
	 * 
	 * @param items
	 *            the list of items
	 * @param deleteFiles
	 *            if set to <code>true</code> disposes the items.
	 */
	protected void removeItems(List<M> items, boolean deleteFiles) {
		if (items != null && !items.isEmpty()) {
			for (final M item : items) {
				// Every item gets its onRemoved call before any item is disposed. Disposal happens
				// only when deleteFiles is true.
				onRemoved(item);
			}
			if (deleteFiles)
				disposeAll(items);
		}
	}

	/**
	 * Returns the page number.
	 * 
	 * @param index
	 *            the one-based item index.
	 * @return the page number
	 */
	protected int pageOf(int index) {
		// Maps a one-based index to a one-based page. With page size 10, indexes 1..10 give page 1
		// and 11 gives page 2. The page size must be positive.
		return (index - 1) / this.getPageSize() + 1;
	}

	/**
	 * Take all items from the list.
	 * <p>
	 * Returns a list of all items from the list. After the operation has been completed the list is cleared and this data source can be disposed.
	 * 
	 * @return the list of items
	 */
	protected synchronized List<M> takeAll() {
		// do nothing if there are no items
		if (count == 0)
			return ImmutableList2.empty();
		// take a list of items
		final List<M> result = ListFactory.newList(count);
		// iterate the items and take all of them
		for (int i = count; i > 0; i--) {
			// Walks from count down to 1, so the result is in reverse order. Slot 0 and null
			// entries are left out.
			Bounded item = items.get(i);
			if (item != null) {
				result.add((M) item);
			}
		}
		// clear items.
		count = 0;
		items.clear();
		return result;
	}

	/**
	 * Disposes an item.
	 * 
	 * @param item
	 *            the item.
	 */
	protected abstract void dispose(M item);

	/**
	 * Removes the listener.
	 * 
	 * @param listener
	 *            the listener.
	 */
	public void removeListener(final L listener) {
		listeners.remove(listener);
	}

	/**
	 * Disposes all items.
	 * 
	 * @param items
	 *            the list of items to dispose.
	 */
	protected abstract void disposeAll(final List<M> items);

	/**
	 * Returns the listener list.
	 * 
	 * @return the listener list.
	 */
	protected ImmutableSet<L> getListeners() {
		return listeners.snapshot();
	}

	/**
	 * Takes all items after a one-based index.
	 * <p>
	 * The items stay in this data source. The order of items is preserved.
	 * </p>
	 * 
	 * @param index
	 *            -the one-based index of the last item to skip.
	 * @return the list of items after the index.
	 */
	protected synchronized List<M> takeFrom(int index) {
		// do nothing if there are no items to take
		if (count <= index)
			return ImmutableList2.empty();
		// take a list of items
		final List<M> result = ListFactory.newList(count - index);
		// iterate the items and take specified count
		for (int i = index + 1; i <= count; ++i) {
			// Copies indexes index+1 through count in order, without removing them. With count 5
			// and index 2 the result holds items 3, 4 and 5.
			Bounded item = items.get(i);
			if (item != null) {
				result.add((M) item);
			}
		}
		return result;
	}

	/**
	 * Returns index of the page.
	 * 
	 * @param page
	 *            the one-based page number.
	 * @return the one-based index of first item in a page.
	 */
	protected int firstIndexOfPage(int page) {
		// Inverse of pageOf: with page size 10, page 3 starts at index 21.
		return (page - 1) * getPageSize() + 1;
	}

	/**
	 * Returns the settings.
	 * 
	 * @return the settings.
	 */
	public InterfaceSlot getSettings() {
		return settings;
	}

	/**
	 * Returns items count.
	 * 
	 * @return the count
	 */
	public synchronized int getCount() {
		return count;
	}

	/**
	 * Returns the item at a one-based index, creating all missing items up to it.
	 * 
	 * @param index
	 *            the one-based index
	 * @return the item, or <code>null</code> if the index is not positive
	 */
	protected synchronized M loadUpTo(int index) {
		M result = null;
		if (index > 0) {
			int i = items.size();
			if (index < i)
				result = items.get(index);
			else {
				// extend collection till index
				if (i == 0) {
					// The first growth puts a null placeholder at slot 0, so later slots line up
					// with one-based page numbers.
					items.add(result);
					i++;
				}
				while (i <= index) {
					// Here i is the page number. From an empty list, index 3 with page size 10
					// creates pages (1,1), (2,11) and (3,21).
					result = createItem(i, firstIndexOfPage(i));
					items.add(result);
					i++;
				}
				// count ends one less than the backing size because of the placeholder.
				this.count = index;
			}
		}
		return result;
	}

	/**
	 * Gets the page size.
	 * 
	 * @return the page size.
	 */
	protected abstract int getPageSize();

	/**
	 * Gets a value indicating whether the adapter is enabled.
	 * 
	 * @return true if the adapter is enabled.
	 */
	public final boolean isEnabled() {
		// return true if the interface exists and it is active.
		final InterfaceSlot settings = getSettings();
		if (settings != null) {
			final ControlInterface control = settings.getInterface();
			return control != null ? control.isActive() : false;
		}
		return false;
	}
}
