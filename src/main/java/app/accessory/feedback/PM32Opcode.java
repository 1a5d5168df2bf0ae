package app.accessory.feedback;

/**
 * PM32Opcode.
 */
public enum PM32Opcode {

	/**
	 * An unknown or invalid code.
	 */
	UNKNOWN(-1),
	/**
	 * Poll.
	 */
	POLL(0),
	/**
	 * Solenoid Green.
	 */
	SWITCH_GREEN(2),
	/**
	 * Solenoid Red.
	 */
	SWITCH_RED(3),
	/**
	 * The time in 60th parts of a second that the relay is activated
	 */
	PULSE_DURATION(4),
	/**
	 * The current limit.
	 */
	CURRENT_LIMIT(5),
	;

	/**
	 * 16 slots cover the four-bit opcode field. Every valid code must be 0..15, or static
	 * initialization fails.
	 */
	private final static PM32Opcode[] byCode = new PM32Opcode[16];
	static {
		for (PM32Opcode cmd : values()) {
			// UNKNOWN (-1) is left out of the table.
			if (cmd.isValid())
				byCode[cmd.code] = cmd;
		}
	}
    /**
     * Returns the opcode for the given code, or returns UNKNOWN.
     * @param code the code
     * @return the mapped opcode
     */
    public static PM32Opcode fromCode(int code) {
        // Out-of-range or unassigned codes give UNKNOWN, never null.
        return code >= 0 && code < byCode.length && byCode[code] != null ? byCode[code] : UNKNOWN;
    }

    private final int code;

    private PM32Opcode(int code) {
        this.code = code;
    }

    public boolean isValid() {
        return this.code >= 0;
    }

    public int getCode() {
        return code;
    }
}
