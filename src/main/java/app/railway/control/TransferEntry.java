/*
 * Encodes a transfer table position as a step plus an active flag, packed into one signed integer.
 * 0 is NONE, a negative value -(step+1) is an active step and a positive value step+1 is an
 * inactive one. fromValue and getValue convert between the two forms, and equality and hashing
 * follow both step and flag.
 */
package app.railway.control;

import app.util.Comparisons;

/**
 * A transfer table entry.
 * 
 */
public final class TransferEntry implements Lengthed {

	/**
	 * NONE is the only entry built with a null flag, so it alone reports isValid as false. isNone
	 * tests identity, so NONE_INACTIVE, at step 0, encodes as 1, not 0.
	 */
	public static final TransferEntry NONE = new TransferEntry(0, null);
	public static final TransferEntry NONE_INACTIVE = new TransferEntry(0,
			false);
	// Fields
	private final int step;
	private final Boolean active;

	private TransferEntry(int step, Boolean active) {
		this.step = step;
		this.active = active;
	}

	public static TransferEntry atStep(int step) {
		return TransferEntry.atStepWithState(step, true);
	}

	public static TransferEntry atStepWithState(int step, boolean active) {
		// A negative step collapses to NONE. Zero is a valid step, so atStep(0) encodes as -1.
		return step < 0 ? NONE : new TransferEntry(step, active);
	}

	public static TransferEntry fromValue(int val) {
		if (val == 0) {
			return NONE;
		}
		// For example, -3 gives active step 2 and 3 gives inactive step 2, and getValue maps each
		// back to its input.
		return val < 0 ? new TransferEntry(-val - 1, Boolean.TRUE)
				: new TransferEntry(val - 1, Boolean.FALSE);
	}

	@Override
	public boolean isNone() {
		return this == NONE;
	}

	@Override
	public int getStep() {
		return step;
	}

	public TransferEntry deactivate() {
		return this.isActive() ? atStepWithState(step, false) : this;
	}

	public String describe() {
		return this.isNone() ? "None"
				: "Step=" + this.getStep() + ", active=" + this.isActive();
	}

	public boolean isActive() {
		return active != null ? active.booleanValue() : false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (TransferEntry.class != obj.getClass())
			return false;
		final TransferEntry other = (TransferEntry) obj;
		if (this.step != other.step)
			return false;
		if (!Comparisons.equalObjects(this.active, other.active))
			return false;
		return true;
	}

	@Override
	public ItemType getType() {
		return ItemType.TRANSFER_TABLE;
	}

	@Override
	public int getValue() {
		return this.isNone() ? 0 : this.isActive() ? -this.getStep() - 1
				: this.getStep() + 1;
	}

	@Override
	public boolean matches(StateValue test) {
		// Compares steps only, so an active and an inactive entry at the same step match even
		// though they are not equal.
		return test instanceof TransferEntry ? this.step == ((TransferEntry) test).step
				: false;
	}

	@Override
	public int hashCode() {
		return getValue();
	}

	@Override
	public boolean isValid() {
		return active != null;
	}

	@Override
	public String name() {
		return Integer.toString(getValue());
	}

	// Object methods

	@Override
	public String toString() {
		return describe();
	}

}
