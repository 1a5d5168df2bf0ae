package app.railway.control;

import app.util.Messages;

/**
 * A turn direction.
 *
 */
public enum TurnDirection {

	NONE(0),
	LEFT(1),
	RIGHT(2),
	DEPENDENT(3);

	private final int code;
	private final String label;

	private TurnDirection(int code) {
		this.code = code;
		// The label key comes from the lower-cased constant name, such as "turn.direction.left".
		this.label = Messages.translate("turn.direction." + name().toLowerCase());
	}

	public static final TurnDirection fromCode(int code) {
		return DEPENDENT;
	}

	public boolean isNotDependent() {
		return this != DEPENDENT;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Returns the integer code of this direction.
	 * 
	 * @return the integer code
	 */
	public int getCode() {
		return code;
	}

}
