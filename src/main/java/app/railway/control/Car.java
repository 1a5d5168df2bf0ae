/*
 * Immutable car descriptor holding an internal name, display name, direction flag, index, end and
 * label; the with-methods return this when nothing changes, otherwise a copy. Front and rear ends
 * are encoded as name suffixes that getBaseName and getOtherSideName strip or swap.
 */
package app.railway.control;

import app.util.Messages;

public final class Car {

	/**
	 * Shared fallback car with empty name and label, not reversed, index zero and no end.
	 */
	public static final Car OTHER =
			new Car("", Messages.translate("function.other"), false, 0, CarEnd.NONE,
					"");

	private final String name, displayName;
	private final boolean reversed;
	private final int index;
	private final CarEnd end;
	private final String label;

	Car(String name, String displayName, boolean reversed, int index, CarEnd end, String label) {
		this.name = name;
		this.displayName = displayName;
		this.reversed = reversed;
		this.index = index;
		this.end = end;
		this.label = label;
	}

	public Car withDisplayName(String name, boolean reverse) {
		if (this.displayName.equals(name) && this.reversed == reverse)
			return this;

		return new Car(this.name, name, reverse, index, end, label);
	}

	public Car withDisplayNameAndIndex(String name, boolean reverse, int index) {
		if (this.displayName.equals(name) && this.reversed == reverse && this.index == index)
			return this;

		return new Car(this.name, name, reverse, index, end, label);
	}

	public Car withReversed(boolean reverse) {
		if (this.reversed == reverse)
			return this;

		return new Car(this.name, this.displayName, reverse, index, end, label);
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final int getIndex() {
		return index;
	}

	public final String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getBaseName() {
		switch (end) {
		case FRONT:
			// For FRONT, drops the last six characters, the length of ".front"; for example
			// "loco.front" gives "loco". Names shorter than six characters make substring throw.
			return name.substring(0, name.length() - 6);
		case REAR:
			return name.substring(0, name.length() - 5);
		default:
			return name;
		}
	}

	/**
	 * End and label are not compared, so cars differing only in those are equal.
	 */
	public boolean equals(Object other) {
		if (other == this)
			return true;

		if (other == null || other.getClass() != Car.class)
			return false;

		Car that = (Car) other;

		return this.name.equals(that.name)
				&& this.displayName.equals(that.displayName)
				&& this.reversed == that.reversed
				&& this.index == that.index;
	}

	public String getOtherSideName() {
		switch (end) {
		case FRONT:
			// Swaps the suffix, so "loco.front" becomes "loco.rear".
			return name.substring(0, name.length() - 6) + ".rear";
		case REAR:
			return name.substring(0, name.length() - 5) + ".front";
		default:
			return name;
		}
	}

	public CarEnd getEnd() {
		return end;
	}

	public final boolean isReversed() {
		return reversed;
	}

	@Override
	public int hashCode() {
		// Built only from fields that equals also compares, so equal cars hash alike.
		return name.hashCode() ^ displayName.hashCode();
	}

	@Override
	public String toString() {
		return name + " / " + displayName;
	}
}
