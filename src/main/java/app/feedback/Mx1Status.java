/*
 * Maps reply status codes to outcomes.
 */
package app.feedback;

/**
 * Status byte of an MX1 reply.
 */
public enum Mx1Status {
	OK(0),
	BUSY(1),
	UNKNOWN_COMMAND(2),
	INVALID_DATA(3),
	FAILED(4);

	private final int code;

	private Mx1Status(final int code) {
		this.code = code;
	}

	/**
	 * The status of a code; FAILED for a code no status has.
	 */
	public static Mx1Status fromCode(final int code) {
		// Unlisted codes map to FAILED, so isError is true for every status code other than 0.
		for (Mx1Status status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return FAILED;
	}

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return this == OK;
	}

	public boolean isError() {
		return this != OK;
	}
}
