/*
 * Builds and reads BrivoMex messages as byte arrays whose first byte is the opcode and whose last
 * byte is the complement of the XOR of every byte before it, so a whole valid message XORs to
 * 0xFF. The create methods fill fixed, variable and packed layouts in which data bytes carry 7
 * bits and any eighth bits go into a separate flag byte. readFrom accepts received bytes only when
 * the checksum holds. Readers take 7-bit values at positions offset by the opcode's header length,
 * and getImmediatePacket undoes the packing of createImmediatePacket.
 */
package app.brivomex;

import app.control.Checksum;
import app.control.driver.XpressNetMessage;
import app.control.session.LocoCommand;
import app.message.bytes.SizedMessage;
import dcc.packet.DccPacket;

public final class BrivoMexMessage extends SizedMessage {
	private final BrivoMexOpcode type;

	private BrivoMexMessage(final byte[] array) {
		super(array);
		// Messages shorter than two bytes get UNKNOWN, since decoding needs the first two bytes.
		type = array.length > 1 ? BrivoMexOpcode.decode(getUnsignedByte(0), getUnsignedByte(1)) : BrivoMexOpcode.UNKNOWN;
	}

	public static final BrivoMexMessage createSpecialOem1(final int slot, final char sender, final char response, final int search, final int... values) {
		final BrivoMexOpcode type = BrivoMexOpcode.SPCL_OEM1;
		final int size = type.getLength();
		final byte[] array = new byte[size];
		array[0] = (byte) type.getCode();
		array[1] = (byte) size;
		array[2] = (byte) (slot & 0x7F);
		array[3] = (byte) (sender & 0x7F);
		array[4] = (byte) (response & 0x7F);
		array[5] = (byte) (search & 0x7F);
		int flags = 0;
		int index = 7;
		// At most seven values are taken, written from byte 7 on with bit 7 cleared; missing
		// values leave their bytes 0.
		for (int i = 0, limit = Math.min(7, values.length); i < limit; ++i) {
			final int value = values[i];
			flags |= (value & 0x80) >>> 7 - i; // bit 7 of value i goes to bit i of the flags
			array[index++] = (byte) (value & 0x7F);
		}
		// Byte 6 gathers the removed top bits, e.g. values 0x85 and 0x01 give flags 0x01.
		array[6] = (byte) flags;
		final int last = size - 1;
		array[last] = (byte) ~Checksum.xor(array, 0, last);
		return new BrivoMexMessage(array);
	}

	public static final BrivoMexMessage createSpecialOem2(final int slot, final char type, final char value, final LocoCommand command, final int... data) {
		final BrivoMexOpcode opcode = BrivoMexOpcode.SPCL_OEM2;
		final int size = opcode.getLength();
		final byte[] array = new byte[size];
		array[0] = (byte) opcode.getCode();
		array[1] = (byte) size;
		array[2] = (byte) (slot & 0x7F);
		array[3] = (byte) (type & 0x7F);
		array[4] = (byte) (value & 0x7F);
		final int len = data.length;
		// Each entry supplies bits 4 to 6 of one group's header byte; the five groups fill bytes 5
		// to 29, so the opcode's length must reach past byte 29 to leave room for the checksum.
		final int[] mask = {0x70, 0x70, 0x10, 0, 0};
		// The command code fills the first of 20 data slots and up to 19 data values follow;
		// further values are ignored and unused slots become 0.
		int lead = command.getCode();
		int shift = 5;
		int limit = 0;
		for (int i = 0; i < mask.length; ++i, shift += 5) { // five groups of one header byte and four data bytes
			int bleed = mask[i] & 0x70;
			for (int k = 0; k < 4; ++k) {
				bleed |= (lead & 0x80) >> (7-k); // bit 7 of each data byte goes into the header byte
				array[shift + 1 + k] = (byte) (lead & 0x7F); // mask remaining bits into array
				lead = limit < len ? data[limit++] : 0;
			}
			array[shift] = (byte) bleed; // store the header byte
		}
		final int last = size - 1;
		array[last] = (byte) ~Checksum.xor(array, 0, last);
		return new BrivoMexMessage(array);
	}

	public static final BrivoMexMessage createTwoByte(final BrivoMexOpcode type) {
		final int size = type.getLength();
		// With only two bytes the second byte is the complement of the opcode, which is the same
		// checksum rule as the longer forms.
		if (size != 2) {
			throw new IllegalArgumentException("Cannot create message of length 2 for " + type.name());
		}
		final byte[] array = new byte[size];
		array[0] = (byte) type.getCode();
		array[1] = (byte) ~array[0];
		return new BrivoMexMessage(array);
	}

	public static final BrivoMexMessage createSplitValue(final BrivoMexOpcode type, final int value) {
		// Splits a value into 7-bit halves, e.g. 300 becomes 44 and 2, which getWord rejoins as 44
		// | 2 << 7.
		return createFourByte(type, value & 0x7F, value >>> 7);
	}

	public static final BrivoMexMessage createFourByte(final BrivoMexOpcode type, final int b1, final int b2) {
		final int size = type.getLength();
		if (size != 4) {
			throw new IllegalArgumentException("Cannot create message of length " + size + " for " + type.name());
		}
		final byte[] array = new byte[size];
		array[0] = (byte) type.getCode();
		array[1] = (byte) b1;
		array[2] = (byte) b2;
		array[3] = (byte) ~Checksum.xor(array, 0, 3);
		return new BrivoMexMessage(array);
	}

	public static final BrivoMexMessage createSixByte(final BrivoMexOpcode type, final int b1, final int b2, final int b3, final int b4) {
		final int size = type.getLength();
		if (size != 6) {
			throw new IllegalArgumentException("Cannot create message of length " + size + " for " + type.name());
		}
		final byte[] array = new byte[size];
		array[0] = (byte) type.getCode();
		array[1] = (byte) b1;
		array[2] = (byte) b2;
		array[3] = (byte) b3;
		array[4] = (byte) b4;
		array[5] = (byte) ~Checksum.xor(array, 0, 5);
		return new BrivoMexMessage(array);
	}

	public static final BrivoMexMessage createVariable(final BrivoMexOpcode type, final int... values) {
		int size = type.getLength();
		// Length 0 marks a variable-length opcode: size is the value count plus opcode, size byte
		// and checksum, e.g. four values give 7 bytes, capped at 127.
		if (size == 0) {
			size = values.length + 3;
			if (size > 127) {
				throw new IllegalArgumentException("Too many values for n-byte message " + type.name() + " with value count " + values.length);
			}
		} else {
			// For a fixed length the values may be fewer than the slots; unused bytes before the
			// checksum stay 0.
			if (values.length + 3 > size) {
				throw new IllegalArgumentException("Too many values for n-byte message " + type.name() + " with size " + size);
			}
		}
		final byte[] array = new byte[size];
		array[0] = (byte) type.getCode();
		array[1] = (byte) size;
		for (int i = 0; i < values.length; ++i) {
			array[2 + i] = (byte) values[i];
		}
		final int last = size - 1;
		array[last] = (byte) ~Checksum.xor(array, 0, last);
		return new BrivoMexMessage(array);
	}

	public static final BrivoMexMessage readFrom(final XpressNetMessage message) {
		int size = message.payloadLength();
		// Empty payloads and payloads whose bytes do not XOR to 0xFF give null, so callers must
		// check for it.
		if ( size == 0 ) return null;

		final byte[] array = new byte[size];
		message.copyInto(0, array, 0, array.length);
		return (Checksum.xor(array, 0, size) & 0xFF) == 0xFF ? new BrivoMexMessage(array) : null;
	}

	public static final BrivoMexMessage createImmediatePacket(final DccPacket packet) {
		final BrivoMexOpcode opcode = BrivoMexOpcode.IMM_PACKET;
		final int size = opcode.getLength();
		final byte[] array = new byte[size];
		array[0] = (byte) opcode.getCode();
		array[1] = (byte) size;
		// 0x7F marks the message as carrying a packet; getImmediatePacket checks for it.
		array[2] = 0x7F;
		final int limit = packet.count();
		// Byte 3 packs the number of packet bytes into bits 4 and up and the low three bits of
		// getByteCount into bits 0 to 2, e.g. 3 bytes and a value of 5 give 0x35.
		final int low = limit << 4 | packet.getByteCount() & 0x7;
		array[3] = (byte) low;
		int mask = 0;
		int index = 5;
		for (int i = 0; i < limit; ++i) {
			int value = packet.getUnsignedByte(i);
			if ( (value & 0x80) != 0 ) {
				// Bit i of byte 4 records bit 7 of packet byte i; the mask is cut to 7 bits when
				// stored.
				mask |= 1 << i;
			}
			array[index++] = (byte) (value & 0x7F); // only the low 7 bits of each data byte are carried here
		}
		array[4] = (byte) (mask & 0x7F);
		final int last = size - 1;
		array[last] = (byte) ~Checksum.xor(array, 0, last); // all but last byte, where it is stored
		return new BrivoMexMessage(array);
	}

	/**
	 * Copies without checking the checksum, unlike readFrom; the constructor still decodes the
	 * opcode from the copy.
	 */
	static final BrivoMexMessage copyRange(final byte[] source, final int base, final int size) {
		final byte[] array = new byte[size];
		for (int i = 0; i < size; ++i) {
			array[i] = source[base + i];
		}
		return new BrivoMexMessage(array);
	}

	private final int getHeaderSize() {
		return this.type.getHeaderLength();
	}

	public int getWord(final int loByte, final int hiByte) {
		// Both positions are relative to the header; each byte contributes 7 bits, low byte first.
		return getDataValue(getHeaderSize() + loByte) | (getDataValue(getHeaderSize() + hiByte) << 7);
	}

	public int getAckValue(final BrivoMexOpcode message) {
		// Only a LONG_ACK whose byte 1 equals the given opcode with bit 7 cleared yields a status
		// from byte 2; anything else gives -1, which callers treat as failure.
		if ( type == BrivoMexOpcode.LONG_ACK && getUnsignedByte(1) == (message.getCode() & 0x7F) ) return getUnsignedByte(2);
		return -1;
	}

	@Override
	public final int payloadLength() {
		// Excludes the header and the trailing checksum byte.
		return count() - getHeaderSize() - 1;
	}

	public BrivoMexOpcode getType() {
		return this.type;
	}

	public boolean isLongAck() {
		return this.type == BrivoMexOpcode.LONG_ACK;
	}

	public boolean isBusy() {
		return this.type == BrivoMexOpcode.BUSY;
	}

	public int getData(final int position) {
		return getDataValue(position + getHeaderSize());
	}

	@Override
	public int hashCode() {
		// Depends only on the opcode, so all messages of one type share a hash value.
		return type.getCode();
	}

	public final int getDataValue(final int index) {
		return getUnsignedByte(index) & 0x7F; // .. not bit 7
	}

	public boolean hasReply() {
		return getType().expectsReply();
	}

	public DccPacket getImmediatePacket() {
		if ( type.isImmediate() && getDataValue(2) == 0x7F ) { // has an immediate packet
			// Rebuilds the packet from the fields written by createImmediatePacket: the byte count
			// from bits 4 to 6 of byte 3, the count argument from its low three bits, and each top
			// bit from the mask in byte 4.
			final int header = getDataValue(3);
			final int size = header >> 4;
			final int count = header & 0x7; // 3-bits
			byte[] array = new byte[size];
			int mask = getDataValue(4);
			int flag = 1;
			for (int i = 0; i < size; ++i, flag <<= 1) {
				int value = getDataValue(5+i);
				if ( (mask & flag) != 0) {
					value |= 0x80; // put bit 7 back
				}
				array[i] = (byte) value;
			}
			return DccPacket.fromBytes(array, count);
		}
		return null;
	}

	@Override
	public String toString() {
		DccPacket packet = getImmediatePacket();
		// Messages with an immediate packet print as that packet; others print their opcode name
		// through describe.
		return packet == null ? describe(type.name(), 0) : packet.toString();
	}
}
