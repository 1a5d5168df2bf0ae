/*
 * Lists the XpressNet opcodes with their parameter lengths and resolves a received byte to its
 * constant through a 256-entry table filled in the static block. Message building checks the
 * parameter count against getLength, and parsed messages are typed through fromCode.
 */
package app.control.driver;

import app.util.TextFormatter;

/**
 * XpressNet opcodes. By default the low nibble of the code is the length of
 * the parameters.
 * 
 */
public enum Opcode {

	OPERATIONS(0x21), CV_READ(0x22), CV_WRITE(0x23), CV_WRITEX(0x24),

	STOP_ALL(0x80), HALT(0x92),

	SET_ACCESSORY(0x52), SET_ACCESSORY2(0x53), SET_ACCESSORY3(0x54),

	GET_LOCOMOTIVE(0xE3),

	GET_LOC_V2(0xA2), GET_LOC_V2_AVAILABLE(0x84), GET_LOC_V2_OTHER(0xA4),

	GET_LOC_V1(0xA1), GET_LOC_V1_AVAILABLE(0x83), GET_LOC_V1_OTHER(0xA3),

	SET_LOCOMOTIVE(0xE4), SET_LOC_V2(0xB4), SET_LOC_V1(0xB3), POM(0xE6), LOC_CREATE(0xEC),

	LOC_DATABASE(0xED),

	RESULT(0x01), INTERFACE(0x02), STATUS(0x61), SYSTEM(0x62), SERVICE(0x63), SERVICEX(0x64),

	STOPPED(0x81),

	/* Accessory state info */
	GET_ACCESSORY(0x42), GET_ACCESSORY2(0x44), GET_ACCESSORY3(0x46), GET_ACCESSORY4(0x48), GET_ACCESSORY5(0x4A),
	GET_ACCESSORY6(0x4C), GET_ACCESSORY7(0x4E),

	RAM_SWAP(0x72), RAM_ANSWER(0x73),

	/**
	 * A length of -1 means the parameter count is not fixed, so message building skips its length
	 * check for these codes.
	 */
	ACCESSORY_INFO(0x43, -1),

	LOC_INFO(0xEF, -1),

	ZF5_SPEED(0x03), ZF5_SYSTEM(0x08), ZF5_SOFTWARE(0x66),

	ZF5_VAR(0x6c), ZF5_DC(0x82), ZF5_FUNC(0xe7), ZF5_LOC(0xeb),

	EXTRA(0xF0), EXTRA1(0xF1), EXTRA2(0xF2), EXTRA3(0xF3), EXTRA4(0xF4), EXTRA5(0xF5), EXTRA6(0xF6), EXTRA7(0xF7),
	EXTRA8(0xF8), EXTRA9(0x98), EXTRA10(0xFA), EXTRA11(0xFB), EXTRA12(0xFC), EXTRA13(0xFD), EXTRA14(0xFE), EXTRA15(0xFF),

	/**
	 * Negative codes are left out of the table. VENDOR is returned for a message whose data offset
	 * reaches its end, where no opcode byte is present.
	 */
	VENDOR(-2, -2), UNKNOWN(-1, -1);

	private static final Opcode[] OPCODE_TABLE;
	static {
		OPCODE_TABLE = new Opcode[256];
		for (Opcode instruction : Opcode.values()) {
			if (instruction.isValidCode()) {
				int op = instruction.opcode;
				// When two constants share a code, the first in declaration order keeps the slot
				// and the clash is only printed.
				if (OPCODE_TABLE[op] == null) {
					OPCODE_TABLE[op] = instruction;
				} else {
					System.out.println(TextFormatter.toHexLong(op, 1, "Duplicate Opcode 0x"));
				}
			}
		}
		// Unassigned bytes map to UNKNOWN, so fromCode never returns null.
		for (int i = 0; i < OPCODE_TABLE.length; ++i) {
			if (OPCODE_TABLE[i] == null) {
				OPCODE_TABLE[i] = UNKNOWN;
			}
		}
	}

	/**
	 * Value of the instruction.
	 */
	private final int opcode;
	private final int paramLength;

	private Opcode(int code) {
		// The low nibble gives the default length: 0xE3 yields 3 and 0x80 yields 0.
		this(code, code & 15);
	}

	private Opcode(int code, int length) {
		this.opcode = code;
		this.paramLength = length;
	}

	/**
	 * Lookup by code.
	 * 
	 * @param i code
	 * @return instruction or UNKNOWN
	 */
	public static Opcode fromCode(int i) {
		// Masking to the low byte keeps any int in range: 0x162 resolves as 0x62, SYSTEM, and -1
		// as 0xFF, EXTRA15.
		return OPCODE_TABLE[i & 0xff];
	}
	
	public boolean isValidCode() {
		return opcode >= 0;
	}

	/**
	 * Value of the instruction.
	 * 
	 * @return integer type
	 */
	public int getCode() {
		return opcode;
	}

	/**
	 * Length of the instruction parameters without checksum.
	 */
	public int getLength() {
		return paramLength;
	}

}
