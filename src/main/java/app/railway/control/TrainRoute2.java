/*
 * Immutable, iterable sequence of RouteItem entries held in an ImmutableList2. The factories
 * return the shared empty instance for empty input. The without methods rebuild the route by
 * asking each item for a copy with a block or a train removed, and they drop items that answer
 * null. Views wrap the route as port sources for blocks and trains, and equality compares the item
 * lists by content.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Iterator;
import java.util.List;

/**
 * Immutable train route object.
 *
 */
public final class TrainRoute2 implements Iterable<RouteItem> {

	/**
	 * Set once by the static initializer at the end of the class; every factory returns this
	 * instance for empty input.
	 */
	public static TrainRoute2 empty;

	/**
	 * Create with list.
	 * 
	 * @param items
	 *            the items to copy
	 * @return train route
	 */
	public static TrainRoute2 of(List<RouteItem> items) {
		return items.isEmpty() ? empty : new TrainRoute2(ImmutableList2.copyOf(items));
	}

	/**
	 * Create with varargs.
	 * 
	 * @param items
	 *            the items to take
	 * @return train route
	 */
	public static TrainRoute2 of(RouteItem... items) {
		return items.length == 0 ? empty : new TrainRoute2(ImmutableList2.of(items));
	}

	/**
	 * Compute route with restricted length.
	 * 
	 * @param items
	 *            the items to copy from
	 * @param size
	 *            the number of leading items to take
	 * @return route
	 */
	public static TrainRoute2 ofPrefix(RouteItem[] items, int size) {
		// Size 0 returns the shared empty route. Otherwise the items from index 0 to size-1 are
		// copied, so size 2 on a five-element array takes the first two.
		return size == 0 ? empty : new TrainRoute2(ImmutableList2.copyOfRange(items, 0, size));
	}

	private static TrainRoute2 createEmpty() {
		ImmutableList2<RouteItem> route = ImmutableList2.empty();
		return new TrainRoute2(route);
	}

	private final ImmutableList2<RouteItem> items;

	private TrainRoute2(ImmutableList2<RouteItem> items) {
		this.items = items;
	}

	public PortSource<Block> getKeyView() {
		return new SignalCollectionSource(this);
	}

	public boolean contains(Block block) {
		for (RouteItem item : items) {
			if (item.getRoute().contains(block)) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(Train train) {
		for (RouteItem item : items) {
			if (item.getRoute().containsStation(train)) {
				return true;
			}
		}
		return false;
	}

	public TrainRoute2 without(Block block) {
		// Returning this when the block is absent skips the rebuild. Otherwise each item is
		// rewritten through withKey, items that come back null are left out, and of() yields the
		// empty route if none remain.
		if (!contains(block)) {
			return this;
		}
		List<RouteItem> route = ListFactory.newList(size());
		for (RouteItem item : items) {
			item = item.withKey(block);
			if (item != null) {
				route.add(item);
			}
		}
		return TrainRoute2.of(route);
	}

	public TrainRoute2 without(Train train) {
		// The train case follows the same steps as the block case, using containsStation and
		// withLink instead.
		if (!contains(train)) {
			return this;
		}
		List<RouteItem> route = ListFactory.newList(size());
		for (RouteItem item : items) {
			item = item.withLink(train);
			if (item != null) {
				route.add(item);
			}
		}
		return TrainRoute2.of(route);
	}

	public ImmutableList2<RouteItem> getItems() {
		return items;
	}

	public PortSource<Train> getItemView() {
		return new RouteItemView(this);
	}

	public boolean hasDefaultMode() {
		for (RouteItem item : items) {
			// Returns true as soon as any item's graph reports isNone; an empty route gives false.
			if (item.getGraph().isNone()) {
				return true;
			}
		}
		return false;
	}

	// ----------- object services ----------

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o == null || getClass() != o.getClass())) {
			TrainRoute2 route = (TrainRoute2) o;
			// Routes are equal when their item lists match through contentEquals, regardless of
			// which list instance holds them.
			return items.contentEquals(route.items);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	/**
	 * @return <code>true</code> if empty
	 */
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<RouteItem> iterator() {
		return items.iterator();
	}

	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return "Train route items: " + items;
	}
	static
	{
		// Runs after the static field declarations and sets the empty instance that the factories
		// return.
		TrainRoute2.empty = TrainRoute2.createEmpty();
	}
}
