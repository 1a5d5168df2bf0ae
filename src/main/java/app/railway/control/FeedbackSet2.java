package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

/**
 * Immutable, ordered list of distinct {@link RollingStock}.
 *
 * <p>Mutation is copy-on-write (a new set is returned).
 *
 */
public final class FeedbackSet2 implements Iterable<RollingStock>, PortSource<RollingStock> {

	/** Shared empty set. */
	public static final FeedbackSet2 EMPTY = new FeedbackSet2(ImmutableList2.empty());

	/**
	 * A null wagon gives the shared empty set, never a set holding null.
	 */
	public static final FeedbackSet2 single(RollingStock wagon) {
		return wagon == null ? EMPTY : new FeedbackSet2(ImmutableList2.of(wagon));
	}

	public static final FeedbackSet2 of(Collection<RollingStock> wagons) {
		// An empty collection returns EMPTY, so every empty set is that single instance.
		return wagons.isEmpty() ? EMPTY : new FeedbackSet2(ImmutableList2.copyOf(wagons));
	}

	private final ImmutableList2<RollingStock> items;

	private FeedbackSet2(ImmutableList2<RollingStock> items) {
		this.items = items;
	}

	@Override
	public int size2() {
		return items.size();
	}

	public boolean contains(RollingStock wagon) {
		return items.contains(wagon);
	}

	public ImmutableList2<RollingStock> getItems() {
		return items;
	}

	// PortSource

	@Override
	public void collectPorts(Collection<? super RollingStock> out) {
		for (RollingStock w : items) {
			out.add(w);
		}
	}

	/** Returns a set containing {@code wagon} appended; unchanged if present. */
	public FeedbackSet2 with(RollingStock wagon) {
		// The containment check keeps the items distinct; adding a wagon that is already present
		// returns this same set.
		if (contains(wagon)) {
			return this;
		}
		return new FeedbackSet2(items.plus(wagon));
	}

	/**
	 * Whether any wagon in the group reports {@link RollingStock#isReversed()}.
	 */
	public boolean hasLocked() {
		for (RollingStock w : items) {
			if (w.isReversed()) { return true; }
		}
		return false;
	}

	/** Returns a set without {@code wagon}; {@link #EMPTY} if it becomes empty. */
	public FeedbackSet2 without(RollingStock wagon) {
		ImmutableList2<RollingStock> next = items.without(wagon);
		// Any result that becomes empty collapses to EMPTY, so that instance stays the only empty
		// set.
		if (next.isEmpty()) { return EMPTY; }
		// If the list comes back as the same instance, the wagon was absent and this set is
		// returned unchanged.
		return next == items ? this : new FeedbackSet2(next);
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	@Override
	public Iterator<RollingStock> iterator() {
		return items.iterator();
	}

	@Override
	public String toString() {
		return "Feedbacks: " + items;
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (getClass() != obj.getClass()) { return false; }
		FeedbackSet2 other = (FeedbackSet2) obj;
		// Equality depends on order, because the items are compared in sequence.
		return items.contentEquals(other.items);
	}
}
