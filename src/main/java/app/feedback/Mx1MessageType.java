/*
 * Maps the unit of a message to bits 5 and 6 of its type byte.
 */
package app.feedback;

/**
 * The unit an MX1 message is for: the MX1 command station itself, an MX8 accessory module or an
 * MX9 feedback module. Bits 5 and 6 of the type byte of a message.
 */
public enum Mx1MessageType {
	MX1(0),
	MX8(1),
	MX9(2);

	private final int code;

	private Mx1MessageType(final int code) {
		this.code = code;
	}

	/**
	 * The unit of a type byte; MX1 for a value naming no unit.
	 */
	public static Mx1MessageType fromTypeByte(final int typeByte) {
		// Bit 7, the reply flag, is masked off; for example 0xC0 gives 2, MX9, and the unused
		// value 3 falls back to MX1.
		final int unit = (typeByte >> 5) & 0x3;
		for (Mx1MessageType type : values()) {
			if (type.code == unit) {
				return type;
			}
		}
		return MX1;
	}

	/**
	 * The type byte of a request to this unit.
	 */
	public int toTypeByte() {
		return code << 5;
	}
}
