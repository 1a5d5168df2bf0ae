/*
 * Immutable pair of a current and an expected ContentState, in which the ALL/ALL pair is the
 * shared EMPTY instance. The factory of hands back that instance for ALL/ALL, so isEmpty can test
 * identity, while equals and hashCode compare the two states by value.
 */
package app.railway.control;

public final class StatePair {
	public static final StatePair EMPTY;

	static {
		// EMPTY must exist before of runs, since of reads its fields to decide whether to reuse
		// it.
		EMPTY = new StatePair(ContentState.ALL, ContentState.ALL);
	}

	private final ContentState current;
	private final ContentState expected;

	private StatePair(final ContentState current, final ContentState expected) {
		this.current = current;
		this.expected = expected;
	}

	/**
	 * Gets a state pair
	 *
	 * @param current  the current value
	 * @param expected the expected value
	 * @return the shared empty instance if both states match it, else a new instance
	 */
	public final static StatePair of(final ContentState current, final ContentState expected) {
		final StatePair empty = EMPTY;

		if (current == empty.current && expected == empty.expected) {
			return empty;
		} else {
			return new StatePair(current, expected);
		}
	}

	public final ContentState getCurrent() {
		return current;
	}

	public final ContentState getExpected() {
		return expected;
	}

	final public boolean isEmpty() {
		// Identity is enough because the constructor is private and is called only here and from
		// of, which never builds a second ALL/ALL pair.
		return this == EMPTY;
	}

	@Override
	public final boolean equals(final Object object) {
		if (this == object) return true;
		else if (object == null || this.getClass() != object.getClass()) return false;
		final StatePair that = (StatePair) object;
		// ContentState constants are enum singletons, so == compares them by value.
		return this.current == that.current && this.expected == that.expected;
	}

	@Override
	public final int hashCode() {
		int result = 31 + current.hashCode();
		result = 31 * result + expected.hashCode();
		return result;
	}

	@Override
	public final String toString() {
		final StringBuilder result = new StringBuilder();
		result.append("Content current=").append(current);
		result.append(", expected=").append(expected);
		return result.toString();
	}
}
