/*
 * Immutable list of pending actions along a route, with its track length computed once in the
 * constructor. minus, without and updateValue build new routes through of, which returns the
 * shared EMPTY for an empty input. EMPTY and SENTINEL hold the same empty list but differ by
 * identity, which is what isSentinel tests.
 */
package app.railway.control;

import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ListFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A list of railway element actions along a railway route.
 */
public final class TrackRoute implements Iterable<PendingAction>, PortSource<Controller> {

	public static final TrackRoute EMPTY;
	public static final TrackRoute SENTINEL;

	static {
		ImmutableList2<PendingAction> items = ImmutableList2.empty();
		EMPTY = new TrackRoute(items);
		// SENTINEL equals EMPTY by content, so only a reference comparison tells them apart.
		SENTINEL = new TrackRoute(items);
	}

	public static TrackRoute of(Collection<PendingAction> items) {
		if (items.isEmpty()) {
			return EMPTY;
		}
		ImmutableList2<PendingAction> items2 = ImmutableList2.copyOf(items);
		return new TrackRoute(items2);
	}

	/**
	 * Sums only actions whose track is a TrackElement, using the length for each action's state.
	 * Zero and negative lengths are skipped, so lengths of 120 and -1 total 120.
	 */
	public static float computeLength(Collection<PendingAction> items) {
		if (items.isEmpty()) {
			return 0f;
		}
		float length = 0f;
		for (PendingAction item : items) {
			Controller element = item.getTrack();
			if (element instanceof TrackElement) {
				TrackElement e = (TrackElement) element;
				StateValue entry = item.getState();
				float l = e.getLength().lengthFor(entry);
				if (l > 0f) {
					length += l;
				}
			}
		}
		return length;
	}

	private final ImmutableList2<PendingAction> items;
	private final float totalLength;

	private TrackRoute(ImmutableList2<PendingAction> items) {
		this.items = items;
		float totalLength = computeLength(items);
		this.totalLength = totalLength;
	}

	@Override
	public int size2() {
		// Returns the same count as size.
		return items.size();
	}

	public TrackRoute minus(TrackRoute route) {
		if (items.isEmpty() || route.isEmpty()) {
			return this;
		}
		// Equal content empties the route. Otherwise each action is kept unless the other route's
		// list contains it.
		if (contentEquals(route)) {
			return EMPTY;
		}
		DequeList<PendingAction> list = DequeList.withCapacity(items.size());
		for (PendingAction it : items) {
			if (!route.items.contains(it)) {
				list.add(it);
			}
		}
		return TrackRoute.of(list);
	}

	public PendingAction itemAt(int index) {
		return items.get(index);
	}

	/**
	 * Rebuilds each action on the given track with a state freshly resolved from the same integer
	 * value, keeping the old delay, while all other actions are kept as they are.
	 */
	public TrackRoute updateValue(Controller track) {
		if (!contains(track)) {
			return this;
		}
		List<PendingAction> list = ListFactory.newList(size());
		for (PendingAction it : items) {
			if (it.getTrack() == track) {
				StateValue entry = track.stateOf(it.getState().getValue());
				PendingAction it2 = new PendingAction(track, entry, it.getDelay());
				list.add(it2);
			} else {
				list.add(it);
			}
		}
		return TrackRoute.of(list);
	}

	/**
	 * Checks if route is available.
	 * 
	 * @return availability.
	 */
	public boolean isAvailable() {
		// A route is available when it has actions and none of them is locked.
		return !isEmpty() && !isOccupied();
	}

	public float getTotalLength() {
		return totalLength;
	}

	public ImmutableList2<PendingAction> getItems() {
		return items;
	}

	public boolean contains(Controller track) {
		for (PendingAction item : items) {
			Controller t = item.getTrack();
			if (t == track) {
				return true;
			}
		}
		return false;
	}

	public TrackRoute without(Controller track) {
		if (!isEmpty() && contains(track)) {
			// Every action on the track is dropped, not just the first one.
			List<PendingAction> list = ListFactory.newList(size() - 1);
			for (PendingAction it : items) {
				if (it.getTrack() != track) {
					list.add(it);
				}
			}
			return TrackRoute.of(list);
		}
		return this;
	}

	public TrackRoute plus(TrackRoute route) {
		// If either side is empty, the other is returned unchanged, and that may be EMPTY or
		// SENTINEL itself.
		if (route.isEmpty()) {
			return this;
		}
		if (isEmpty()) {
			return route;
		}
		ImmutableList2<PendingAction> list1 = items;
		Collection<PendingAction> list2 = route.items;
		// This bypasses of, and the constructor recomputes the length for the joined list.
		return new TrackRoute(list1.appendAll(list2));
	}

	public boolean isOccupied() {
		for (PendingAction item : items) {
			if (item.isLocked()) {
				return true;
			}
		}
		return false;
	}

	public void resetAll() {
		for (PendingAction it : items) {
			// Calls advance on every action, in list order.
			it.advance();
		}
	}

	@Override
	public void collectPorts(Collection<? super Controller> ports) {
		for (PendingAction it : items) {
			Controller port = it.getTrack();
			// Actions without a track are skipped.
			if (port != null) {
				ports.add(port);
			}
		}
	}

	public boolean isSentinel() {
		return this == SENTINEL;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	public boolean contentEquals(TrackRoute route) {
		return items.contentEquals(route.items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (TrackRoute.class != other.getClass())) {
			return false;
		} else {
			TrackRoute right = (TrackRoute) other;
			return items.contentEquals(right.items);
		}
	}

	@Override
	public Iterator<PendingAction> iterator() {
		return items.iterator();
	}

	@Override
	public String toString() {
		return "Track route items: " + items;
	}
}
