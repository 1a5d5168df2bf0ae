/*
 * Wraps a list of identity keys as a value object that can be iterated, sized and compared by
 * content. Empty input always resolves to the shared EMPTY instance, so callers do not get a
 * separate wrapper for each empty result.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;
import java.util.Iterator;

public final class ActionItems implements Iterable<IdentityKey> {

	public static final ActionItems EMPTY;

	private final ImmutableList2<IdentityKey> items;

	static {
		final ImmutableList2<IdentityKey> items = ImmutableList2.empty();
		EMPTY = new ActionItems(items);
	}

	private ActionItems(final ImmutableList2<IdentityKey> items) {
		this.items = items;
	}

	/**
	 * An empty collection returns EMPTY without building a new list. Only a non-empty collection
	 * goes through copyOf.
	 */
	public static ActionItems of(final Collection<IdentityKey> items) {
		if (items.isEmpty()) {
			return EMPTY;
		}
		return new ActionItems(ImmutableList2.copyOf(items));
	}

	public ImmutableList2<IdentityKey> getItems() {
		return items;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || ActionItems.class != obj.getClass()) {
			return false;
		}
		final ActionItems other = (ActionItems) obj;
		// Only exact ActionItems instances can be equal. Equality then compares the two lists by
		// content, not by reference.
		return items.contentEquals(other.items);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<IdentityKey> iterator() {
		return items.iterator();
	}

	public int size() {
		return items.size();
	}

	@Override
	public String toString() {
		return "Action items: " + items;
	}
}
