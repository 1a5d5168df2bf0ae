/*
 * Maps each Mx10 message group to its byte code, with fromCode as the reverse lookup.
 */
package app.feedback;

/**
 * Mx10 message group: the first byte of every message, naming the part of the system a message
 * is for or comes from.
 */
public enum Mx10Origin {
	SYSTEM(0x00),
	ACCESSORY(0x01),
	VEHICLE(0x02),
	CONFIG(0x04),
	DATA(0x07),
	INFO(0x08),
	TRACK_CONFIG(0x09),
	NETWORK(0x0A),
	LONG_INFO(0x18);

	private final int code;

	private Mx10Origin(final int code) {
		this.code = code;
	}

	/**
	 * Returns the group of a code, or {@code null} for a code that names no group.
	 *
	 * @param code
	 *            the group code
	 * @return the group or {@code null}
	 */
	public static Mx10Origin fromCode(final int code) {
		// Linear scan over all groups; codes between the listed ones, such as 0x03, give null,
		// which callers must check.
		for (Mx10Origin origin : values()) {
			if (origin.code == code) {
				return origin;
			}
		}
		return null;
	}

	public int getCode() {
		return code;
	}
}
