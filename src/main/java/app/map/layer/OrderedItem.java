package app.map.layer;

import app.railway.control.NamedItem;

/**
 *  Base ordered by shape name, class name and then {@link #compareExtra(Shaped)}.
 */
abstract public class OrderedItem implements Shaped {

	/** Instance counter. */
	private static volatile int counter;

	//
	//
	//

	private boolean enabled;

	/**
	 * Additional order for items of the same class.
	 *
	 * @param b other
	 *
	 * @return order
	 */
	protected int compareExtra(final Shaped b) {
		//
		return 0;
	}

	/**
	 * Compare names; NULL comes first.
	 *
	 * @param one one
	 * @param other other
	 *
	 * @return result of comparison
	 */
	protected final int compareNames(final NamedItem one, final NamedItem other) {
		//
		if (one == other) return 0;
		// A null shape sorts before any named one.
		if (one == null) return -1;
		if (other == null) return 1;
		//
		return one.getName().compareTo(other.getName());
	}

	public final boolean isEnabled() {
		//
		return enabled;
	}


	/** Creation order. */
	private final int order = counter++;

	/** Creation order of this item. */
	protected final int getRank() {
		return order;
	}

	//
	//
	//

	@Override
	public final int compareTo(final Shaped other) {
		//
		if (this == other) return 0;

		// Order is shape name, then class name, and compareExtra only for items of the same class.
		int res = compareNames(getShape(), other.getShape());

		if (res == 0) {
			final Class<?> a = getClass();
			final Class<?> b = other.getClass();

			if (a != b) {
				// Fully qualified class names, so items of different classes never compare equal
				// here.
				res = a.getName().compareTo(b.getName());
			} else {
				res = compareExtra(other);
			}
		}
		//
		return res;
	}
}
