package app.control;

/**
 * Lookup table for searching ranges.
 */
public final class IntTable {
	private final int[] values;
	/**
	 * Elements must be in ascending order for findIndex. A varargs array passed directly is kept
	 * as given, not copied.
	 */
	public IntTable(final int... elements) {
		values = elements;
	}
	/**
	 * Returns the index of the last element in the lookup table.
	 * 
	 * @return the last index
	 */
	public int getMaxIndex() {
		return values.length - 1;
	}
	/**
	 * Searches for the index of a value.
	 *    
	 * @param value
	 *            the value
	 * @return the index of the value, or else of the last smaller element
	 */
	public int findIndex(final int value) {
		int fromIndex = 0;
		int toIndex = values.length - 1;
		while (fromIndex <= toIndex) {
			// The unsigned shift keeps the midpoint non-negative even if the sum overflows int.
			final int middleIndex = fromIndex + toIndex >>> 1;
			final int middleValue = values[middleIndex];
			if (middleValue < value) {
				fromIndex = middleIndex + 1;
			} else if (middleValue > value) {
				toIndex = middleIndex - 1;
			} else {
				return middleIndex;
			}
		}
		// For table 10, 20, 30: value 25 gives 1, value 5 gives -1, and value 40 gives 2.
		return fromIndex - 1;
	}
	/**
	 * Returns the value at the given index.
	 * 
	 * @param index
	 *            the index
	 * @return the value
	 */
	public int valueAt(final int index) {
		return values[index];
	}
	@Override
	public String toString() {
		final int maxIndex = getMaxIndex();
		// The capacity estimate is about 4 characters per element.
		final StringBuilder buffer = new StringBuilder((maxIndex + 1) * 4);
		// The header shows the last index, not the element count.
		buffer.append("Table (").append(maxIndex).append(')');
		for (final int element : values) {
			buffer.append(' ').append(element);
		}
		return buffer.toString();
	}
}
