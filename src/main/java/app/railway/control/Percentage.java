/*
 * Immutable integer percentage used as a layout marker. Equality, equalsValue and the hash all
 * rest on the single value, which is not range checked.
 */
package app.railway.control;

public final class Percentage implements LayoutMarker {
	private final int value;

	public Percentage(int value) {
		this.value = value;
	}

	public int getPercent() {
		return value;
	}

	/**
	 * Throws NullPointerException when given null, unlike equals.
	 */
	public boolean equalsValue(Percentage value2) {
		return (this.value == value2.value);
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if ((other == null) || (Percentage.class != other.getClass())) {
			return false;
		} else {
			Percentage right = (Percentage) other;
			return equalsValue(right);
		}
	}

	@Override
	public String toString() {
		return "Percentage=" + value + " %";
	}
}
