/*
 * Holds one unframed MX1 message as bytes and builds or reads its fields by offset. The of
 * factories build requests with sequence 0, and withSequence stamps the real number when
 * Mx10AbstractConnection sends them; fromBytes wraps received frames, and acknowledgement builds
 * the answer to an event.
 */
package app.feedback;

import app.message.bytes.BinaryMessage;

import java.nio.charset.StandardCharsets;

/**
 * A message of the MX1 binary protocol without its framing: sequence number, type byte, command
 * (or MX8/MX9 command number) and data. The type byte names the unit (see Mx1MessageType) and
 * has bit 7 set on replies; a reply carries the sequence number of its request at offset 3 and
 * a status at offset 4, an unsolicited event carries its data from offset 3.
 */
public final class Mx1Message extends BinaryMessage {

	/** Bit 7 of the type byte marks a reply or acknowledgement. */
	static final int REPLY_FLAG = 0x80;

	private Mx1Message(final byte[] data) {
		super(data);
	}

	private static Mx1Message build(final int type, final int command, final byte[] text, final int... data) {
		// Layout: byte 0 is the sequence, 1 the type, 2 the command, then the text bytes and the
		// data; each data int keeps only its low eight bits.
		final byte[] bytes = new byte[3 + text.length + data.length];
		bytes[1] = (byte) type;
		bytes[2] = (byte) command;
		System.arraycopy(text, 0, bytes, 3, text.length);
		for (int i = 0; i < data.length; i++) {
			bytes[3 + text.length + i] = (byte) data[i];
		}
		return new Mx1Message(bytes);
	}

	/**
	 * A request to the MX1 command station; its sequence number is set when it is sent.
	 */
	public static Mx1Message of(final Mx1Opcode op, final int... data) {
		return build(Mx1MessageType.MX1.toTypeByte(), op.getCode(), new byte[0], data);
	}

	/**
	 * A request carrying a text, as for the display, followed by the given bytes.
	 */
	public static Mx1Message of(final Mx1Opcode op, final String text, final int... data) {
		return build(Mx1MessageType.MX1.toTypeByte(), op.getCode(), text.getBytes(StandardCharsets.US_ASCII), data);
	}

	/**
	 * A request to an MX8 or MX9 module with its command number.
	 */
	public static Mx1Message of(final Mx1MessageType type, final int number, final int... data) {
		return build(type.toTypeByte(), number, new byte[0], data);
	}

	/**
	 * A message read from the line.
	 */
	public static Mx1Message fromBytes(final byte[] buffer, final int offset, final int length) {
		final byte[] bytes = new byte[length];
		// Only the given range is copied, which drops the checksum the reader leaves after it.
		System.arraycopy(buffer, offset, bytes, 0, length);
		return new Mx1Message(bytes);
	}

	/**
	 * This message with the given sequence number.
	 */
	Mx1Message withSequence(final int sequence) {
		final byte[] bytes = toByteArray();
		bytes[0] = (byte) sequence;
		return new Mx1Message(bytes);
	}

	/**
	 * The acknowledgement of this event: same unit and command, the event's sequence number at
	 * offset 3.
	 */
	Mx1Message acknowledgement(final int sequence) {
		// Four bytes: the new sequence, the event's type with the reply flag, its command, and the
		// event's own sequence at offset 3, where getRequestSequence reads it.
		final byte[] bytes = { (byte) sequence, (byte) (getUnsignedByte(1) | REPLY_FLAG), (byte) getUnsignedByte(2),
				(byte) getSequence() };
		return new Mx1Message(bytes);
	}

	public int readByte(final int index) {
		// Reads past the end give 0 instead of failing.
		return index < count() ? getUnsignedByte(index) : 0;
	}

	/**
	 * The big-endian word at the given offset.
	 */
	public int readWord(final int index) {
		// For example bytes 0x12 0x34 give 0x1234; at the last byte the low half is 0.
		return readByte(index) << 8 | readByte(index + 1);
	}

	public int getSequence() {
		return getUnsignedByte(0);
	}

	public boolean isReply() {
		return (getUnsignedByte(1) & REPLY_FLAG) != 0;
	}

	/**
	 * The sequence number of the request a reply answers.
	 */
	public int getRequestSequence() {
		return readByte(3);
	}

	public Mx1MessageType getMessageType() {
		return Mx1MessageType.fromTypeByte(getUnsignedByte(1));
	}

	public Mx1Opcode getOpcode() {
		return Mx1Opcode.fromCode(getUnsignedByte(2));
	}

	@Override
	public String toString() {
		// The opcode is named only for MX1 messages, since MX8 and MX9 messages carry a module
		// command number in that byte.
		return describe(getMessageType() + (getMessageType() == Mx1MessageType.MX1 ? " " + getOpcode() : ""), 0);
	}
}
