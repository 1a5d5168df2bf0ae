/*
 * Maps the numeric error codes of result messages to constants with a description. A table built
 * once in the static block serves lookups by code, and any code without a constant resolves to
 * UNKNOWN.
 */
package app.control.driver;

/**
 * Error codes reported in result messages.
 * 
 */
public enum ErrorCode {

	INTF_PC(0x01, "Error occured between interface and the PC"),

	INTF_CS(0x02, "Error occured between interface and the command station"),

	COMMUNICATIONS(0x03, "Unknown communication error"),

	NONE(0x04, "Command has been sent to command station"),

	NO_SLOT(0x05, "Command station no longer providing a timeslot"),

	OVERLFOW(0x06, "Buffer overflow"),

	RECOVERED(0x07, "Command station again providing a timeslot"),

	OFFLINE(0x08, "Currently it is not possible to send requests"),

	PARAMETER(0x09, "Error in request parameters"),

	MESSAGE(0x0A, "Error within message"),

	UNKNOWN(-1, "Unkown error"),

	;
	private static final ErrorCode[] codes;

	static {
		// Sixteen slots cover codes 0x00 to 0x0F. UNKNOWN has code -1, so it fails isValid and is
		// skipped here.
		codes = new ErrorCode[0x10];
		for (ErrorCode errorCode : values()) {
			if (errorCode.isValid()) {
				codes[errorCode.code] = errorCode;
			}
		}
		// Fills the gaps, so 0x00 and 0x0B to 0x0F also yield UNKNOWN.
		for (int c = 0; c < codes.length; ++c) {
			if (codes[c] == null) {
				codes[c] = UNKNOWN;
			}
		}
	}

	public static ErrorCode fromCode(int code) {
		// Negative codes and codes of 0x10 and above give UNKNOWN instead of an index error. For
		// example, fromCode(0x04) gives NONE.
		return (code < 0 || code >= codes.length) ? UNKNOWN : codes[code];
	}

	private final int code;

	private final String description;

	private ErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public boolean isNone() {
		return this == NONE;
	}

	public boolean isValid() {
		return code >= 0;
	}

	@Override
	public String toString() {
		return "(" + code + ") : " + description;
	}

	public String getDescription() {
		return description;
	}

}
