/*
 * Lists the MX1 command codes with a reverse lookup by code.
 */
package app.feedback;

/**
 * Commands of the MX1 binary protocol, carried in the third byte of an MX1 message.
 */
public enum Mx1Opcode {
	TRACK(0x01),
	LOC(0x02),
	FUNCTIONS(0x03),
	ACCESSORY(0x04),
	ADDRESS_CONTROL(0x05),
	RESET(0x06),
	SERIAL_INFO(0x07),
	LOC_QUERY(0x13),
	ACCESORY_QUERY(0x14),
	LOCO_MEMORY(0x15),
	ACCESSORY_MEMORY(0x16),
	DECODER_CV(0x30),
	DISPLAY(0x50),
	EQUIPMENT_QUERY(0x60),
	READ_COMMAND_STATION(0x61),
	UNKNOWN(-1);

	private final int code;

	private Mx1Opcode(final int code) {
		this.code = code;
	}

	/**
	 * The command of a code; UNKNOWN for a code no command has.
	 */
	public static Mx1Opcode fromCode(final int code) {
		// Linear scan; a code not listed, such as 0x08, gives UNKNOWN, which Mx1Message.toString
		// then prints.
		for (Mx1Opcode op : values()) {
			if (op.code == code) {
				return op;
			}
		}
		return UNKNOWN;
	}

	public int getCode() {
		return code;
	}
}
