package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.Messages;

/**
 * The numeric values satisfy BOTH = FRONT | REAR, i.e. 3 = 1 | 2.
 */
public enum Side implements IntValued<Side> {
	NONE(0),
	FRONT(1),
	REAR(2),
	BOTH(3)
	;
	/** The enum value map. */
	private static final EnumValueMap<Side> BY_VALUE = EnumValueMap.of(values());
	/** The numeric value. */
	private final int value;
	/** The displayed name. */
	private final String displayName;
	/**
	 * Constructor.
	 * @param value the numeric value
	 */
	private Side(int value) {
		this.value = value;
		// The translation key comes from the lower-cased name, e.g. "vehicle.side.front", and is
		// looked up once during enum initialization.
		displayName = Messages.translate("vehicle.side." + name().toLowerCase());
	}
	
	/** @return Is the side FRONT? */
	public boolean isFront() {
		return this == FRONT;
	}
	/** @return Is this a FRONT or REAR or BOTH side? */
	public boolean hasSide() {
		return this != NONE;
	}
	/** @return Is the side REAR? */
	public boolean isRear() {
		return this == REAR;
	}
	/** @return Is the side BOTH? */
	public boolean isBoth() {
		return this == BOTH;
	}
	/** @return Is the side FRONT or REAR but not BOTH? */
	public boolean isFrontOrRear() {
		return this == FRONT || this == REAR;
	}

	@Override
	public Side forValue(int value) {
		// An unknown value returns the receiver, not NONE. For example, `REAR.forValue(9)` returns
		// REAR.
		return BY_VALUE.getOrDefault(value, this);
	}
	/** @return The numeric value. */
	@Override
	public int getValue() {
		return value;
	}
	@Override
	public String toString() {
		return displayName;
	}


	/**
	 * If the side is FRONT or REAR, 
	 * returns the opposite, otherwise
	 * it returns this object.
	 * @return the opposite side if NONE={@code this}, BOTH={@code this}, FRONT=REAR, REAR=FRONT
	 */
	public Side opposite() {
		// NONE and BOTH fall through to return themselves.
		switch (this) {
		case FRONT: return REAR;
		case REAR: return FRONT;
		}
		return this;
	}

}
