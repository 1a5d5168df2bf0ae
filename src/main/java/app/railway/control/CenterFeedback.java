package app.railway.control;

import app.util.Slot;

/**
 * <p>Center feedback resolver over three rolling stock references and two offsets.</p> 
 *
 */
public final class CenterFeedback extends BlockResolver {
	/** The first car. */
	private final Slot<RollingStock> first;
	/** The second car. */
	private final Slot<RollingStock> second;
	/** The third car. */
	private final Slot<RollingStock> third;
	/** The horizontal offset. */
	private final float offsetX;
	/** The vertical offset. */
	private final float offsetY;
	/**
	 * Constructor.
	 * @param first the first car
	 * @param second the second car
	 * @param third the third car
	 * @param offsetX the horizontal offset
	 * @param offsetY the vertical offset
	 */
	private CenterFeedback(
			Slot<RollingStock> first,
			Slot<RollingStock> second,
			Slot<RollingStock> third,
			float offsetX, float offsetY) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	/**
	 * Creates a center feedback block payload.
	 * @param first the first rolling stock
	 * @param second the second rolling stock
	 * @param third the third rolling stock
	 * @param offsetX the horizontal offset
	 * @param offsetY the vertical offset
	 * @return the center feedback block payload
	 */
	public static CenterFeedback create(RollingStock first, RollingStock second, RollingStock third,
			float offsetX, float offsetY) {
		// Each car is wrapped through blockRef. The getters resolve the slot again on every call.
		return new CenterFeedback(blockRef(first), blockRef(second), blockRef(third), offsetX, offsetY);
	}
	@Override
	public SpeedMeasurementType getPath() {
		return SpeedMeasurementType.CENTER;
	}
	/** @return the first rolling stock */
	public RollingStock getFirst() {
		return first.get();
	}
	/** @return the horizontal offset */
	public float getOffsetX() {
		return offsetX;
	}
	/** @return the vertical offset */
	public float getOffsetY() {
		return offsetY;
	}
	/** @return the second rollingstock */
	public RollingStock getSecond() {
		return second.get();
	}
	/** @return the third rollingstock */
	public RollingStock getThird() {
		return third.get();
	}
	/**
	 * Cars are compared by identity of the resolved rolling stock. Offsets are compared with float
	 * `!=`, so a NaN offset never equals another object's offset.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (CenterFeedback.class != obj.getClass()) {
			return false;
		}
		
		CenterFeedback other = (CenterFeedback)obj;
		if (getFirst() != other.getFirst()) {
			return false;
		} else
			if (getSecond() != other.getSecond()) {
				return false;
			}
		if (getThird() != other.getThird()) {
			return false;
		} else
			if (offsetX != other.offsetX) {
				return false;
			}
		if (offsetY != other.offsetY) {
			return false;
		}
		return true;
	}
	/**
	 * Only the offsets feed the hash. Objects that differ only in their cars get the same hash,
	 * which still agrees with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		return result;
	}
	@Override
	public String toString() {
		return "Center feedback";
	}
}
