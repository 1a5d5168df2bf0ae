package app.control.driver;

import app.control.Checksum;
import app.message.bytes.SizedMessage;

/**
 * Bytes before offset form a header. The opcode is at offset and the XOR checksum is the last
 * byte.
 */
public final class XpressNetMessage extends SizedMessage {

	private final int offset;

	private XpressNetMessage(byte[] data) {
		this(data, 0);
	}

	private XpressNetMessage(byte[] data, int offset) {
		super(data);
		this.offset = offset;
	}

	public static final XpressNetMessage build(Opcode opcode, int... values) {
		int len = values.length;
		int length = opcode.getLength();
		// An opcode with negative length accepts any number of values.
		if (length >= 0 && length != len) {
			throw new IllegalArgumentException("Cannot create message of length " + length + " for " + opcode.name());
		}
		// Layout is the opcode, the values, then the XOR of all earlier bytes. For 0x21 with 0x24
		// the checksum is 0x05.
		byte[] outMessage = new byte[len + 2];
		outMessage[0] = (byte) opcode.getCode();
		for (int i = 0; i < len; ++i) {
			// Each value keeps only its low 8 bits.
			outMessage[i + 1] = (byte) values[i];
		}
		outMessage[len + 1] = Checksum.xor(outMessage, 0, len + 1);
		return new XpressNetMessage(outMessage);
	}

	static final XpressNetMessage wrap(byte[] bytes, int offset) {
		return new XpressNetMessage(bytes, offset);
	}

	static final XpressNetMessage slice(byte[] buffer, int offset, int count, int offset2) {
		// Copies count bytes from buffer. offset2 becomes the data offset of the copy.
		byte[] bytes = new byte[count];
		for (int i = 0; i < count; ++i) {
			bytes[i] = buffer[offset + i];
		}
		return new XpressNetMessage(bytes, offset2);
	}

	public void copyInto(int offset, byte[] data, int pos, int len) {
		this.copyOut(this.offset + offset, data, pos, len);
	}

	@Override
	public int payloadLength() {
		// Header bytes before offset are not counted.
		return super.count() - offset;
	}

	/**
	 * Reads the value of the last byte, the checksum.
	 * 
	 * @return last byte
	 */
	public int getFirstDataByte() {
		return readUnsignedFromEnd(0);
	}

	public Opcode getOpcode() {
		// When offset equals the length there is no opcode byte, and the message is reported as
		// VENDOR.
		return offset == super.count() ? Opcode.VENDOR : Opcode.fromCode(getUnsignedByte(offset));
	}
	/**
	 * Reads the bytes before the data offset as one int, the byte just before
	 * the offset being the highest.
	 * 
	 * @return the int value
	 */
	public int getDataInt() {
		// With no header this returns 0. A header of 0xff 0xfd gives 0xfdff.
		int i = offset - 1;
		if (i < 0) {
			return 0;
		}
		int res = getUnsignedByte(i);
		while (i > 0) {
			res <<= 8;
			res |= getUnsignedByte(--i);
		}
		return res;
	}

	/**
	 * Reads one data byte at or relative to offset.
	 * 
	 * @param offset
	 * @return reads one byte starting at the first data byte. 0 is the address
	 *         field.
	 */
	public int getDataByteAt(int offset) {
		return getUnsignedByte(this.offset + offset);
	}

	public int getDataUnsignedByteAt(int offset) {

		return readIntLE(this.offset + offset);
	}

	public int getDataOffset() {
		return offset;
	}

	public int getDataWordAt(int offset) {
		return readShortBE(this.offset + offset);
	}

	public int getDataIntAt(int offset) {
		return readShortLE(this.offset + offset);
	}

	public int getRawByteAt(int i) {
		return getUnsignedByte(i);
	}

	@Override
	public String toString() {
		return describe(getOpcode().name(), offset);
	}

}
