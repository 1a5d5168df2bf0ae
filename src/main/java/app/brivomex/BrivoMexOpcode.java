/*
 * Lists the frame types of a slot protocol, each with its opcode byte, whole frame length and the
 * kind of reply a request waits for. lengthOf reads the length class from bits 5 and 6 of an
 * opcode byte. decode uses that class to choose among types that share a code, and matches pairs a
 * received frame with a pending request by the request's Reply kind.
 */
package app.brivomex;

/**
 * Opcodes of the BrivoMex slot protocol. Bits 5 and 6 of an opcode give the frame length: 2, 4 or
 * 6 bytes, or 3 for a variable length carried in the second byte. Variable-length opcodes that
 * share a code are told apart by that length byte (see decode).
 */
public enum BrivoMexOpcode {
	UNKNOWN(0x00, 0, Reply.NONE),

	BUSY(0x81, 2, Reply.NONE),
	OFF(0x82, 2, Reply.NONE),
	ON(0x83, 2, Reply.NONE),

	LOCO_SPD(0xA0, 4, Reply.NONE),
	LOCO_DIRF(0xA1, 4, Reply.NONE),
	LOCO_SND(0xA2, 4, Reply.NONE),
	LOCO_F912(0xA3, 4, Reply.NONE),
	SW_REQ(0xB0, 4, Reply.NONE),
	SW_REP(0xB1, 4, Reply.NONE),
	INPUT_REP(0xB2, 4, Reply.NONE),
	LONG_ACK(0xB4, 4, Reply.NONE),
	SLOT_STAT1(0xB5, 4, Reply.NONE),
	UNLINK_SLOTS(0xB8, 4, Reply.SLOT),
	LINK_SLOTS(0xB9, 4, Reply.SLOT),
	MOVE_SLOTS(0xBA, 4, Reply.SLOT),
	RQ_SL_DATA(0xBB, 4, Reply.SLOT),
	SW_STATE(0xBC, 4, Reply.ACK),
	SW_ACK(0xBD, 4, Reply.ACK),
	LOCO_XADR(0xBE, 4, Reply.SLOT),
	LOCO_ADDR(0xBF, 4, Reply.SLOT),

	MULTI_SENSE(0xD0, 6, Reply.NONE),
	EXP_CMD(0xD4, 6, Reply.NONE),

	MULTI_SENSE_L(0xE0, 9, Reply.NONE),
	LISSY_REP(0xE4, 8, Reply.NONE),
	PEER_XFER(0xE5, 16, Reply.NONE),
	PEER_XFER_OEM1(0xE5, 15, Reply.NONE),
	PEER_XFER_OEM2(0xE5, 7, Reply.ACK),
	SL_RD_DATA_EXP(0xE6, 21, Reply.NONE),
	RD_LIM_DATA(0xE6, 15, Reply.NONE),
	SL_RD_DATA(0xE7, 14, Reply.NONE),
	IMM_PACKET(0xED, 11, Reply.ACK),
	SPCL_OEM1(0xED, 15, Reply.PEER),
	SPCL_OEM2(0xED, 31, Reply.ACK),
	WR_SL_DATA_EXP(0xEE, 21, Reply.ACK),
	WR_LIM_DATA(0xEE, 15, Reply.ACK),
	WR_SL_DATA(0xEF, 14, Reply.ACK);

	/** What a request waits for: nothing, a long ack, slot data (or a long ack), peer data (or a long ack). */
	private enum Reply { NONE, ACK, SLOT, PEER }

	/**
	 * Cached copy of values(), because each call to values() returns a new array, which decode
	 * would otherwise allocate on every frame.
	 */
	private static final BrivoMexOpcode[] VALUES = values();

	private final int code;
	private final int length;
	private final Reply reply;

	BrivoMexOpcode(final int code, final int length, final Reply reply) {
		this.code = code;
		this.length = length;
		this.reply = reply;
	}

	/**
	 * Frame length given by the opcode byte: 2, 4 or 6, or 0 when the second byte holds it.
	 */
	public static int lengthOf(final int opcode) {
		// Example: 0xB0 & 0x60 = 0x20, shifted by 5 gives 1, so 4 bytes; 0xD0 gives 2, so 6 bytes;
		// 0xE7 & 0x60 = 0x60 gives 3, so 0 for a variable length.
		switch ((opcode & 0x60) >> 5) {
			case 0: return 2;
			case 1: return 4;
			case 2: return 6;
			default: return 0;
		}
	}

	/**
	 * The type of a frame starting with opcode and second. For variable-length opcodes the one of
	 * that length is taken, else the first of that code; UNKNOWN when no opcode has the code.
	 */
	public static BrivoMexOpcode decode(final int opcode, final int second) {
		BrivoMexOpcode first = null;
		for (final BrivoMexOpcode type : VALUES) {
			// UNKNOWN is skipped, so code 0x00 still ends in the UNKNOWN fallback below.
			if (type.code == opcode && type != UNKNOWN) {
				// Fixed-length codes return on the first match. For variable codes the length byte
				// picks the type: 0xE5 with 15 gives PEER_XFER_OEM1, and with an unlisted length
				// the first declared, PEER_XFER.
				if (lengthOf(opcode) != 0 || type.length == second) {
					return type;
				}
				if (first == null) {
					first = type;
				}
			}
		}
		return first == null ? UNKNOWN : first;
	}

	public int getCode() {
		return code;
	}

	/** Whole frame length, opcode and checksum included. */
	public int getLength() {
		return length;
	}

	/** Opcode, plus the length byte for variable-length frames. */
	public int getHeaderLength() {
		// Example: 0xEF has length class 3 and gives 2; 0xB0 gives 1.
		return lengthOf(code) == 0 ? 2 : 1;
	}

	public boolean expectsReply() {
		return reply != Reply.NONE;
	}

	/** True for requests answered by a long ack only. */
	public boolean expectsAck() {
		return reply == Reply.ACK;
	}

	public boolean isImmediate() {
		return this == IMM_PACKET;
	}

	/**
	 * Whether a frame of type answer replies to a request of this type. A long ack answers every
	 * request that waits for a reply.
	 */
	public boolean matches(final BrivoMexOpcode answer) {
		if (answer == LONG_ACK) {
			// LONG_ACK answers ACK, SLOT and PEER requests alike; only NONE requests reject it.
			return reply != Reply.NONE;
		}
		// ACK requests fall to the default branch, so nothing but a long ack matches them.
		switch (reply) {
			case SLOT: return answer == SL_RD_DATA || answer == SL_RD_DATA_EXP || answer == RD_LIM_DATA;
			// PEER_XFER_OEM2 does not count as an answer here, though it shares code 0xE5.
			case PEER: return answer == PEER_XFER || answer == PEER_XFER_OEM1;
			default: return false;
		}
	}
}
