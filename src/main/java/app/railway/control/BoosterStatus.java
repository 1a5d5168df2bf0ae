package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

/**
 * Booster status.
 * 
 */
public enum BoosterStatus implements IntValued<BoosterStatus> {

	/**
	 * Labels are translated once, when the enum class is loaded.
	 */
	UNKNOWN(-1, Messages.translate("unknown")), OFF(0, Messages.translate("booster.status.off")),
	ON(1, Messages.translate("booster.status.on")), ALARM(2,
			Messages.translate("booster.status.alarm"));

	private final int code;
	private final String label;

	// Private constructor
	private BoosterStatus(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public static BoosterStatus fromCode(int code) {
		// Any code other than 0, 1 or 2 gives UNKNOWN, including codes that no status has.
		return code == OFF.code ? OFF
				: code == ON.code ? ON : code == ALARM.code ? ALARM : UNKNOWN;
	}

	/**
	 * Returns true if this status has a code. Only {@link #UNKNOWN} has a
	 * negative code.
	 * 
	 * @return true if the code is not negative
	 */
	public boolean hasCode() {
		return code >= 0;
	}

	public boolean isOff() {
		return this == OFF;
	}

	public boolean isAlarm() {
		return this == ALARM;
	}

	/**
	 * Same as {@link #fromCode(int)}.
	 * 
	 * @param value
	 *            the booster status code
	 * @return a booster status
	 */
	@Override
	public BoosterStatus forValue(int value) {
		return fromCode(value);
	}

	/**
	 * Returns the status code [-1,2].
	 * 
	 * @return the booster status code
	 */
	@Override
	public int getValue() {
		return code;
	}

	public boolean isOn() {
		return this == ON;
	}

	@Override
	public String toString() {
		return label;
	}

	public boolean isUnknownOrOn() {
		// Treats an unknown status the same as on.
		return this == UNKNOWN || this == ON;
	}
}
