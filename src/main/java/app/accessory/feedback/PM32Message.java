package app.accessory.feedback;

import app.control.Checksum;
import app.message.bytes.FlaggedMessage;

/**
 * Contains the specifications for interpreting the data messages
 * of the PM32 modules.
 */
public final class PM32Message extends FlaggedMessage {

	PM32Message(byte[] bytes) {
		super(bytes);
	}

	/**
	 * Creates the message by code.
	 * @param positive the positive flag
	 * @param terminal the terminal flag
	 * @param module the module {@code 0..7}
	 * @param opcode the opcode
	 * @param values the optional values, at most 7
	 */
	public static final PM32Message create(boolean positive, boolean terminal, int module, PM32Opcode opcode, int... values) {
		// Null varargs count as no values. More than 7 are rejected because the length field has
		// three bits.
		final int count = values != null ? values.length : 0;
		if(count > 7) {
			throw new IllegalArgumentException("Message size to big " + count);
		}
		// Bit 7 stays clear so the reader can find the start of a message. For example, positive
		// module 3 gives 0x0C|0x01|0x40 = 0x4D.
		final int firstbyte = ((module & 7) << 2) | 0x01 | (positive ? 0x40 : 0x00) | (terminal ? 0x20 : 0x00);
		// Opcode sits in bits 6..3 and the count in bits 2..0. For example, SWITCH_RED with one
		// value gives 0x80|0x18|0x01 = 0x99.
		final int secondByte = 0x80 | ((opcode.getCode() & 0xf) << 3 | (count & 7));
		final byte[] bytes = new byte[count + 3];

		bytes[0] = (byte) firstbyte;
		bytes[1] = (byte) secondByte;
		for (int i = 0; i < count; i++)
			bytes[i + 2] = (byte) (0x80 | (values[i] & 0x7f));
		// Total length is count + 3: two header bytes, the values and the checksum.
		final int checksumIndex = count + 2;
		bytes[checksumIndex] = checksum(bytes, 0, checksumIndex);

		return new PM32Message(bytes);
	}

	/**
	 * Creates a message from a range of bytes in the array parameter.
	 * @param in the source bytes
	 * @param start the start
	 * @param length the length
	 * @return the created message
	 */
	static final PM32Message fromBytes(byte[] in, int start, int length) {
		// Copied so the message does not share the reader's reused buffer. The range is not
		// checked.
		final byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = in[start + i];
		return new PM32Message(bytes);
	}

	private static byte checksum(byte[] bytes, int start, int length) {
		return (byte) ((~Checksum.sum(bytes, start, length) + 1) | 0x80);
	}

	@Override
	final public int payloadLength() {
		// Payload length is the low three bits of the second byte, so 0..7.
		return getUnsignedByte(1) & 7;
	}

	@Override
	public boolean isTerminal() {
		return (getUnsignedByte(0) & 0x20) != 0;
	}

	/**
	 * Returns the module in the chain. Value 0 is the first module.
	 * @return the module
	 */
	public int getModule() {
		return (getUnsignedByte(0) >>> 2) & 0x07;
	}

	public PM32Opcode getOpcode() {
		// Codes with no matching opcode give UNKNOWN, not null.
		return PM32Opcode.fromCode((getUnsignedByte(1) >>> 3) & 0xf);
	}

	@Override
	public int getType() {
		return getModule();
	}

	final public int getValueAt(int index) {
		// Index 0 is the first byte after the two header bytes.
		return (getUnsignedByte(index + 2) & 0x7f);
	}

	public boolean isPositive() {
		return (getUnsignedByte(0) & 0x40) != 0;
	}

	@Override
	public String toString() {
		final int length = count();
		final StringBuilder sb = new StringBuilder(length * 3 + 32);
		sb.append("Message (");
		sb.append(length);
		sb.append(')');
		sb.append(isPositive() ? '+' : '-');
		if (isTerminal())
			sb.append(" H");
		sb.append(" : ");
		appendBytes(sb, 0);
		return sb.toString();
	}
}
