/*
 * Immutable table of Car entries addressed by array position and looked up by name. Each instance
 * keeps the entry array, which may contain null gaps, the ascending positions of its non-null
 * entries, and a power-of-two hash table mapping name hash codes to those positions; this class
 * modifies none of them after construction. Updates through with return a new table, growing the
 * array as needed. Entries whose name is null still take up a position and count in size, but name
 * lookup, prefix search and forEachPresent skip them.
 */
package app.railway.control;

import app.util.Comparisons;
import java.util.Arrays;

/**
 * Immutable, name-indexed table
 */
public final class IndexedTable {
	public static final IndexedTable EMPTY;
	private static final int[] EMPTY_INTS = {};
	private static final int[][] EMPTY_ROWS = {};
	private static final Car[] EMPTY_KEYS = {};

	static {
		EMPTY = new IndexedTable(EMPTY_KEYS, EMPTY_INTS);
	}

	/**
	 * May hold nulls and may reach past lastIndex()+1, e.g. after with clears the last entry.
	 */
	private final Car[] entries;
	/**
	 * Slot k lists the positions whose name hash ANDed with length-1 is k, in ascending order;
	 * empty slots share EMPTY_INTS.
	 */
	private final int[][] buckets;
	/**
	 * Ascending positions of the non-null entries; its length is size().
	 */
	private final int[] indices;

	/**
	 * Keeps the given array itself as entries; a null, empty or all-null array yields EMPTY.
	 */
	final static public IndexedTable of(final Car... cars) {
		if (cars == null || cars.length == 0) {
			return EMPTY;
		} else {
			final int[] present = presentIndices(cars, cars.length);
			return present.length == 0 ? EMPTY : new IndexedTable(cars, present);
		}
	}

	/**
	 * Only the first min(length, count) entries count, and the copy is cut after the last present
	 * one: for [a, null, b, c] and count 3 the table holds [a, null, b].
	 */
	final static public IndexedTable prefix(final Car[] cars, final int count) {
		final int[] present = presentIndices(cars, Math.min(cars.length, count));

		if (present.length == 0) {
			return EMPTY;
		} else {
			final Car[] result = new Car[present[present.length - 1] + 1];

			for (int index : present) {
				result[index] = cars[index];
			}

			return new IndexedTable(result, present);
		}
	}

	private IndexedTable(final Car[] cars, final int[] indices) {
		this.entries = cars;
		this.indices = indices;
		this.buckets = IndexedTable.buildBuckets(cars, indices);
	}

	private static int[][] buildBuckets(final Car[] cars, final int[] indices) {
		final int length = indices.length;

		if (length == 0) {
			return EMPTY_ROWS;
		} else {
			// Sizes the table to the next power of two at or above 1.25 times the entry count,
			// e.g. 4 entries give 8 slots, so a slot is found by masking the hash.
			final int size = IndexedTable.tableSize(length * 5 >> 2);
			final int[] counts = new int[size];
			final int mask = size - 1;

			// The first pass counts names per slot so each row can be allocated at its exact
			// length.
			for (int i : indices) {
				final String key = cars[i].getName();
				if (key != null) counts[key.hashCode() & mask]++;
			}

			final int[][] rows = new int[size][];

			for (int slot = 0; slot < size; slot++) {
				final int slotLength = counts[slot];

				if (slotLength == 0) {
					rows[slot] = EMPTY_INTS;
				} else {
					rows[slot] = new int[slotLength];
					// Counts are reset so the second pass can reuse them as write cursors.
					counts[slot] = 0;
				}
			}

			// Filling in ascending position order keeps each row sorted, so indexOf returns the
			// lowest position among equal names.
			for (int i : indices) {
				final String key = cars[i].getName();

				if (key != null) {
					final int slot = key.hashCode() & mask;
					rows[slot][counts[slot]++] = i;
				}
			}

			return rows;
		}
	}

	/**
	 * Smallest power of two not below n, and 1 when n is 1 or less.
	 */
	private static int tableSize(int n) {
		int size = 1;

		while (size < n) size <<= 1;

		return size;
	}

	/**
	 * The copy has at least size slots, letting with write at position size-1 past the current
	 * end.
	 */
	private static Car[] copyEntries(final Car[] cars, final int size) {
		final int length = cars.length;
		final Car[] copy = new Car[Math.max(length, size)];

		for (int i = 0; i < length; i++) {
			copy[i] = cars[i];
		}

		return copy;
	}

	private int[] bucketFor(final String key) {
		final int length = buckets.length;

		if (length == 0) {
			return EMPTY_INTS;
		} else {
			final int hashCode = key.hashCode();
			// Masking with length-1 picks a slot only because buildBuckets makes the length a
			// power of two.
			return buckets[hashCode & (length - 1)];
		}
	}

	/**
	 * Counts first so the result has the exact length; null cars give the shared empty array.
	 */
	private static int[] presentIndices(Car[] cars, final int count) {
		final int present = cars != null ? presentCount(cars, count) : 0;

		if (present == 0) return EMPTY_INTS;

		final int[] result = new int[present];

		for (int i = 0, index = 0; i < count; i++) {
			if (cars[i] != null) {
				result[index++] = i;
			}
		}

		return result;
	}

	private static int presentCount(final Car[] cars, final int count) {
		int present = 0;

		for (int i = 0; i < count; i++) {
			if (cars[i] != null) present++;
		}

		return present;
	}

	/**
	 * Gets the number of present entries in this table
	 *
	 * @return the number of present entries
	 */
	final public int size() {
		return indices.length;
	}

	final public int indexOf(final String name) {
		if (name != null)
			for (int index : bucketFor(name)) {
				if (name.equals(entries[index].getName())) {
					return index;
				}
			}

		return -1;
	}

	final public Car get(int index) {
		if (index >= 0 && index < entries.length) return entries[index];
		else return null;
	}

	/**
	 * Returns this when Comparisons.equalObjects finds old and new equal; otherwise copies with
	 * room for the index.
	 */
	final public IndexedTable with(final int index, final Car controller) {
		final Car old = get(index);

		if (Comparisons.equalObjects(old, controller)) {
			return this;
		} else {
			final Car[] cars = IndexedTable.copyEntries(entries, index + 1);
			cars[index] = controller;
			// Replacing one present entry with another keeps the same positions, so the position
			// list is reused; adding or clearing an entry rescans the whole array.
			final int[] present = controller != null && old != null ? indices : presentIndices(cars, cars.length);
			return new IndexedTable(cars, present);
		}
	}

	final public void forEachPresent(final Visitor visitor) {
		for (int index : indices) {
			final Car entry = entries[index];

			if (entry.getName() != null) {
				visitor.visit(entry, index);
			}
		}
	}

	final public int lastIndex() {
		if (indices.length > 0) {
			return indices[indices.length - 1];
		} else {
			return -1;
		}
	}

	/**
	 * Linear scan in ascending position order, returning the first named entry whose name starts
	 * with the prefix, or -1.
	 */
	final public int indexOfPrefix(final String prefix) {
		if (prefix != null) {
			for (int index : indices) {
				final String name = entries[index].getName();

				if (name != null && name.startsWith(prefix)) {
					return index;
				}
			}
		}

		return -1;
	}

	final public int firstIndex() {
		if (indices.length > 0) {
			return indices[0];
		} else {
			return -1;
		}
	}

	final public boolean isEmpty() {
		return indices.length == 0;
	}

	@Override
	final public boolean equals(final Object object) {
		if (this == object) return true;
		else if (object == null || getClass() != object.getClass()) return false;
		else {
			final IndexedTable other = (IndexedTable) object;
			// Only positions up to the last present entry are compared, so tables differing only
			// in trailing null slots or array length are equal.
			return Arrays.equals(indices, other.indices) && Comparisons.arraysEqualPrefix(entries, other.entries, lastIndex() + 1);
		}
	}

	@Override
	final public int hashCode() {
		int result = 1;

		// Hashes the same range that equals compares, keeping the two consistent.
		for (int i = 0, end = lastIndex() + 1; i < end; i++) {
			final Car controller = entries[i];
			result = 31 * result + (controller != null ? controller.hashCode() : 0);
		}

		return result;
	}

	public interface Visitor {
		public void visit(Car car, int index);
	}
}
