/*
 * Builds and reads OC32 frames: byte 0 holds the module or channel number in bits 2 to 5 and a
 * transmit bit, byte 1 the payload length in its low nibble and an address-present bit, followed
 * by an optional address byte, 7-bit payload bytes and a checksum. In built frames every byte
 * after the first has bit 7 set, which Oc32Reader relies on to find where a frame starts.
 */
package app.accessory.feedback;

import app.control.Checksum;
import app.message.bytes.FlaggedMessage;

public final class Oc32Message extends FlaggedMessage {

	Oc32Message(byte[] data) {
		super(data);
	}


	public static final Oc32Message buildAddressed(int index, int address, boolean transmit, int... data) {
		// A negative index selects the module form, which has no address byte.
		if (index < 0) return buildModule(address, transmit, data);
		int size = data != null ? data.length : 0;
		if (size > 0xF)
			throw new IllegalArgumentException("Message size to big "+ size);
		if (index > 0xF)
			throw new IllegalArgumentException("Channel out of range "+ index);
		// Example: index 2 with transmit gives (2<<2)|0x43 = 0x4B; bits 0 and 1 are always set.
		int flag = ((index & 0xF) << 2) | (transmit ? 0x43 : 0x03);
		int mode = 0xF0 | (size & 0xF);
		byte[] message = new byte[4 + size];
		message[0] = (byte) flag;
		message[1] = (byte) mode;
		message[2] = (byte) (address | 0x80);
		for (int i = 0; i < size; i++) {
			message[i+3] = (byte) ((data[i] & 0x7F) | 0x80);
		}
		message[size + 3] = checksum(message, 0, size + 3);
		return new Oc32Message(message);
	}

	public static final Oc32Message buildModule(int number, boolean transmit, int... data) {
		int size = data != null ? data.length : 0;
		if (size > 0xF)
			throw new IllegalArgumentException("Message size to big "+ size);
		if (number < 0 || number > 0xF)
			throw new IllegalArgumentException("Module out of range "+ number);
		int flag = ((number & 0xF) << 2) | (transmit ? 0x43 : 0x03);
		// 0xE0 leaves the address bit 0x10 clear, so the frame has no address byte and its data
		// starts at offset 2.
		int mode = 0xE0 | (size & 0xF);
		byte[] message = new byte[3 + size];
		message[0] = (byte) flag;
		message[1] = (byte) mode;
		for (int i = 0; i < size; i++) {
			message[i+2] = (byte) ((data[i] & 0x7F) | 0x80);
		}
		message[size + 2] = checksum(message, 0, size + 2);
		return new Oc32Message(message);
	}

	static final Oc32Message slice(byte[] data, int offset, int count) {
		// Copies the bytes out because Oc32Reader reuses its buffer for the next frame.
		byte[] message = new byte[count];
		for (int i = 0; i < count; i++) {
			message[i] = data[offset + i];
		}
		return new Oc32Message(message);
	}
	
	public static byte checksum(byte[] data, int offset, int count) {
		// Negates the sum and forces bit 7 on; Oc32Reader accepts a frame only when the low seven
		// bits of Checksum.sum over all its bytes, checksum included, are zero.
		return (byte) (~Checksum.sum(data, offset, count) + 1 | 0x80);
	}	

	public String readString(int offset, int max) {
		int available = payloadLength() - offset;
		// Zero, a negative max or one reaching past the payload reads to its end, and reading
		// stops at the first zero character; payload 5, offset 2, max 0 reads at most 3
		// characters.
		if (max <= 0 || max >= available) max = available;
		char[] data = new char[max];
		int start = getDataOffset() + offset;
		int count = 0;
		for (int i = 0; i < max; i++) {
			int c = getUnsignedByte(start + i) & 0x7F;
			if (c == 0) break;
			data[i] = (char) c;
			count++;
		}
		return count > 0 ? new String(data, 0, count) : "";
	}
	
	@Override
	public int payloadLength() {
		return getUnsignedByte(1) & 0x0F;
	}
	
	public int getDataOffset() {
		return hasAddress() ? 3 : 2;
	}
	
	public int getAddress() {
		return hasAddress() ? getUnsignedByte(2) & 0x7F : -1;
	}
	
	@Override
	public int getType() {
		return hasAddress() ? getUnsignedByte(2) & 0x7F : getModule();
	}
	
	public int getDataByte(int offset) {
		return getUnsignedByte(getDataOffset() + offset) & 0x7F;
	}
	
	public int getByte(int offset) {
		return getUnsignedByte(offset) & 0x7F;
	}

	public int getModule() {
		return getUnsignedByte(0) >>> 2 & 0xF;
	}
	
	public boolean hasAddress() {
		return (getUnsignedByte(1) & 0x10) != 0;
	}
	
	public boolean isTransmit() {
		return (getUnsignedByte(0) & 0x40) != 0;
	}

	@Override
	public String toString() {
		int size = count();
		StringBuilder s = new StringBuilder(32 + size * 3);
		s.append("Message (").append(size).append(')');
		if (isTransmit())
			s.append("T");
		s.append(", Module=").append(getModule()); 
		if (hasAddress())
			s.append(", Address=").append(getAddress());
		s.append(", Size=").append(payloadLength());
		s.append(" : ");
		appendBytes(s, getDataOffset());
		return s.toString();
	}
}
