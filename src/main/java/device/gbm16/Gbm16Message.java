/*
 * Builds and reads GBM16 frames with the header the class comment describes. Outgoing frames take
 * a sequence from a shared counter, the no-reply flag when their type expects none, and a checksum
 * over header and payload; replies copy the sequence and set the ack flag, which is how
 * isResponseTo pairs them with requests. Payload accessors add the 8-byte header to their offset,
 * so offset 0 is the first payload byte.
 */
package device.gbm16;

import c.a.m.d.framing.FramedMessage;
import app.message.bytes.ByteWriter;
import app.text.TextCharset;
import app.control.Checksum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Header: sync 2 (0x02 0x01) - sequence 2 - payload length 2 - command 2.
 * The top two bits of the command word are flags (0 = event, 0x8000 = ack,
 * 0x4000 = no reply expected). Followed by the payload and a 4 byte checksum
 * over all preceding bytes.
 */
public final class Gbm16Message extends FramedMessage {

	/**
	 * Shared by all senders and starting at 1; only its low 16 bits reach the frame, so id 65536
	 * goes out as 0.
	 */
	private static AtomicInteger idCounter = new AtomicInteger(1);

	private Gbm16Message(byte[] payload) {
		super(payload);
	}

	/**
	 * Frame size is payload + 8 header + 4 checksum, e.g. 12 bytes with no payload; all multi-byte
	 * fields are big-endian.
	 */
	private static Gbm16Message build(int command, int msgId, ByteWriter wr) {
		int payloadLength = (wr != null)?(wr.getSize()):0;
		byte[] result = new byte[payloadLength + 8 + 4];
		result[0] = 2;
		result[1] = 1;
		int offset = 2;
		offset = writeShort(result, offset, msgId);
		offset = writeShort(result, offset, payloadLength);
		offset = writeShort(result, offset, command);
		if (payloadLength > 0) {
			wr.copyTo(result, offset);
			offset += payloadLength;
		}
		// The checksum covers everything from the sync bytes to the end of the payload.
		int crcVal = Checksum.compute(result, 0, offset);
		writeInt(result, offset, crcVal);
		return new Gbm16Message(result);
	}

	public final static Gbm16Message create(Gbm16MessageType command) {
		return createWithPayload(command, null);
	}
	
	public final static Gbm16Message createWithPayload(
			Gbm16MessageType command, ByteWriter wr) {	
		int commandInt = command.getCode();
		// The 0x4000 flag makes isEvent false, so sendAndWait writes such a frame and returns
		// without waiting.
		if (!command.expectsReply()) {
			commandInt |= 0x4000;
		}
		return build(commandInt, nextMessageId(), wr);
	}

	public final static Gbm16Message fromBytes(final byte[] buffer,
			final int offset, final int size) {
		byte[] payload = new byte[size];
		for (int i = 0; i < size; i++) {
			payload[i] = buffer[offset + i];
		}
		Gbm16Message msg = new Gbm16Message(payload);
		return msg;
	}

	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >>> 24);
		buffer[offset++] = (byte) (value >>> 16);
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) (value);
		return offset;
	}

	private static int writeShort(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte) (value >>> 8);
		buffer[offset++] = (byte) (value);
		return offset;
	}

	private final static int nextMessageId() {
		return idCounter.getAndIncrement();
	}

	/**
	 * Top two bits of the command word, from its high byte at frame offset 6: 0 event, 0x80 ack,
	 * 0x40 no reply.
	 */
	private int getFlagBits() {
		return (getUnsignedByte(6) & 0xc0);
	}
	
	public Gbm16Message reply(ByteWriter wr) {
		// Keeps this message's type and sequence and sets the ack flag, so the result answers this
		// message.
		return build(this.getType() | 0x8000, getSequence(), wr);
	}
	
	public boolean isResponseTo(Gbm16Message msg) {
		return isAck() && (getSequence() == msg.getSequence());
	}
	
	/**
	 * Takes size bytes with the last one most significant, e.g. 0x34 0x12 gives 0x1234; size 0
	 * gives 0.
	 */
	public int readInt(int offset, int size) {
		int buffer = 0;
		for (int i = size-1; i >= 0; i--) {
			buffer = (buffer << 8) | getUnsignedByte(offset + i + 8);
		}
		return buffer;
	}

	public String readString(int offset, int size) {
		if (size <= 0)
			return "";
		return decodeString(offset + 8, size, TextCharset.LATIN1);
	}

	@Override
	public int payloadLength() {
		return readShortBE(4);
	}

	public Gbm16Message withoutPayload() {
		return reply(null);
	}

	public int getSequence() {
		return readShortBE(2);
	}

	public Gbm16MessageType getCommand() {
		return Gbm16MessageType.fromCode(getType());
	}
	
	public int getType() {
		// Clears both flag bits, so an ack for type 16 still returns 16.
		return readShortBE(6) & ~0xc000;
	}
	
	public int getByteAt(int offset) {
		return getUnsignedByte(offset + 8);
	}

	public String readText(int offset) {
		int size = readLength(offset);
		return readString(offset, size);
	}
	
	public int readLength(int offset) {
		return this.lengthFrom(offset + 8);
	}

	public boolean isEvent() {
		return getFlagBits() == 0;
	}
	
	public int readIntAt(int offset) {
		return readIntBE(offset + 8);
	}

	public boolean isAck() {
		return getFlagBits() == 0x80;
	}

	public int readShortAt(int offset) {
		return readShortBE(offset + 8);
	}

	@Override
	public String toString() {
		return describe("GBM16", 0);
	}

}
