/*
 * Builds and wraps DinaSys frames: a start byte with its high bit set, a command code, a payload
 * length, 7-bit payload bytes and a 7-bit checksum byte, so only the first byte has bit 7 set.
 */
package app.dtc.turntable;

import app.control.Checksum;
import app.message.bytes.SizedMessage;

public final class DtcMessage extends SizedMessage {

	private DtcMessage(byte[] data) {
		super(data);
	}
	
	public static final DtcMessage create(int target, MessageCode type, int... data) {
		int len = data != null ? data.length : 0;
		// The length must fit the 7-bit length byte; with two data values the frame is 2 + 4 = 6
		// bytes.
		if (len >= 127) {
			throw new IllegalArgumentException("Message size to big " + len);
		}
		byte[] msg = new byte[len + 4];
		msg[0] = (byte) (target | 0x80);
		msg[1] = (byte) type.getValue();
		msg[2] = (byte) len;
		for (int i = 0, pos = 3; i < len; i++, pos++) {
			msg[pos] = (byte) (data[i] & 0x7F);
		}
		int pos = msg.length - 1;
		msg[pos] = checksum(msg, 0, pos);
		return new DtcMessage(msg);
	}

	final static DtcMessage wrap(byte[] buffer, int ofs, int len) {
		byte[] msg = new byte[len];
		System.arraycopy(buffer, ofs, msg, 0, len);
		return new DtcMessage(msg);
	}
	
	private static byte checksum(byte[] buffer, int ofs, int len) {
		int sum = Checksum.xor(buffer, ofs, len);
		return (byte) (sum & 0x7F);
	}
	
	/**
	 * Only the codes are compared, so any frame carrying the request's code answers it.
	 */
	public boolean matchesEvent(DtcMessage other) {
		return getCode() == other.getCode();
	}

	@Override
	public final int payloadLength() {
		return getUnsignedByte(2) & 0x7F;
	}

	public final int getCode() {
		return getUnsignedByte(1) & 0x7F;
	}

	public final int getParam(int index) {
		return getUnsignedByte(index + 3) & 0x7F;
	}
}
