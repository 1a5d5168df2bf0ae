/*
 * Indexes items by address in an array of immutable sets, one slot per address, where a null slot
 * means no items.
 */
package accessory;

import app.util.ImmutableSet;
import java.util.Arrays;

/**
 * Items of one interface slot by address: for each address the set of items using it. Grows
 * when an address beyond the initial size is added. Callers synchronize (ItemAddressControl).
 */
final class AddressQueue<T> {

	private Object[] sets;

	AddressQueue(int size) {
		sets = new Object[Math.max(size, 1)];
	}

	@SuppressWarnings("unchecked")
	ImmutableSet<T> getFrom(int index) {
		if (index < 0 || index >= sets.length || sets[index] == null) {
			return ImmutableSet.empty();
		}
		return (ImmutableSet<T>) sets[index];
	}

	void add(T item, int index) {
		if (index < 0) {
			return;
		}
		if (index >= sets.length) {
			// Grows to at least index + 1 and at least double the old length: length 4 with index
			// 9 gives 10, and length 8 with index 9 gives 16.
			Object[] grown = new Object[Math.max(index + 1, sets.length << 1)];
			System.arraycopy(sets, 0, grown, 0, sets.length);
			sets = grown;
		}
		sets[index] = getFrom(index).plus(item);
	}

	void remove(T item, int index) {
		if (index >= 0 && index < sets.length && sets[index] != null) {
			ImmutableSet<T> rest = getFrom(index).minus(item);
			// An emptied slot goes back to null, so getFrom returns the empty set for it and a
			// later add starts a fresh set.
			sets[index] = rest.isEmpty() ? null : rest;
		}
	}

	void clear() {
		Arrays.fill(sets, null);
	}
}
