/*
 * Immutable value that pairs a measurable element with a float position along it. create returns
 * null instead of an instance when the element is null, so every instance has a non-null element.
 */
package app.railway.control;

/**
 * An immutable marker on a train crossing element.
 */
public final class CrossingPoint {

	public static final CrossingPoint create(Measurable element, float position) {
		return element != null ? new CrossingPoint(element, position) : null;
	}

	private final Measurable element;
	private final float position;

	private CrossingPoint(Measurable element, float position) {
		this.element = element;
		this.position = position;
	}

	public Measurable getElement() {
		return element;
	}

	public float getPosition() {
		return position;
	}

	@Override
	public int hashCode() {
		// Combines the element's hash with the raw bits of the position.
		return element.hashCode() ^ Float.floatToIntBits(position);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (CrossingPoint.class != other.getClass())) {
			return false;
		} else {
			CrossingPoint coupler = (CrossingPoint) other;
			// Elements are compared by identity, and positions with float equality.
			return (element == coupler.element) && (position == coupler.position);
		}
	}

	@Override
	public String toString() {
		String label = element.getName();
		return "Crossing " + label + ", position=" + position;
	}
}
