package accessory;

import app.railway.control.Direction;
import app.railway.control.FeedbackOffsets;
import app.railway.control.ItemFilter;
import app.railway.control.Side;
import train.net.protocol.GenericAddress;
import train.net.protocol.ProtocolAddress;

/**
 * A <code>TrainItem</code> is an item of a train with a length and flags
 * telling whether it is detected and whether it has a control unit.
 */
public final class TrainItem implements WagonInfo {

	private final float length;
	private final boolean detected;
	private final boolean control;

	private TrainItem(float length, boolean detected, boolean control) {
		this.length = length;
		this.detected = detected;
		this.control = control;
	}

	/**
	 * Creates a new train item.
	 *
	 * @param length
	 *            the length of this item
	 * @param detection
	 *            whether this item is detected
	 * @param ctrl
	 *            whether this item has a control unit
	 *
	 * @return the new created train item
	 */
	public static TrainItem create(final float length, final boolean detection,
			final boolean ctrl) {
		return new TrainItem(length, detection, ctrl);
	}

	@Override
	public Side getPosition() {
		// An item with a control unit reports both sides, and one without a control unit reports
		// none.
		return control ? Side.BOTH : Side.NONE;
	}

	public boolean isControl() {
		return control;
	}

	@Override
	public float getSpeedFor(Direction direction) {
		// Train items have no speed of their own, so every direction yields 0.
		return 0f;
	}

	public boolean isDetected() {
		return detected;
	}

	@Override
	public Direction getDirection() {
		return Direction.FORWARD;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TrainItem other = (TrainItem) obj;
		// All three fields take part in the comparison, the same fields that hashCode uses.
		if (length != other.length
				|| detected != other.detected
				|| control != other.control) {
			return false;
		}
		return true;
	}

	@Override
	public float getLength() {
		return length;
	}

	@Override
	public Category getType() {
		return Category.NONE;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(length);
		// A set flag adds 31 and a clear flag adds 0. For example, a control item differs from a
		// plain item of the same length by 31 in the last term.
		result = prime * result + (detected ? prime : 0);
		result = prime * result + (control ? prime : 0);
		return result;
	}

	@Override
	public ItemFilter getFilter() {
		return ItemFilter.empty;
	}

	@Override
	public ProtocolAddress getProtocolAddress() {
		return GenericAddress.DEFAULT_ADDRESS;
	}

	@Override
	public WagonInfo reversed() {
		// The same item is returned because none of its fields depend on direction.
		return this;
	}

	@Override
	public FeedbackOffsets getFeedbackOffsets() {
		// A detected item reports the NONE_OFFSET set, and an undetected item reports the EMPTY
		// set.
		return detected ? FeedbackOffsets.NONE_OFFSET
				: FeedbackOffsets.EMPTY;
	}

	@Override
	public String toString() {
		return "Train item length=" + length + ", detected=" + detected
				+ ", control=" + control;
	}

}
