package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a BL GBM16XN occupancy detector (serial, 115200 baud) behind the network serial
 * server, for driver tests. Frames are delimited by '~'; '~' and '}' inside are sent as '}',
 * b ^ 0x20. A message: 2, 1, message id (16 bit), payload length (16 bit), command word (16 bit;
 * 0x8000 = acknowledgement, 0x4000 = no reply wanted), payload, CRC-32 (big endian) over all bytes
 * before it. Messages with a good CRC are recorded; one that wants a reply is acknowledged with the
 * same id and command, carrying the reply payload set with {@link #setReplyPayload}.
 * {@link #event} sends an unsolicited message (an event the driver acknowledges).
 */
public final class Gbm16Module implements SerialDevice {
	/** Messages received with a good CRC (without the CRC). */
	public final List<byte[]> messages = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
	private boolean escaped;
	private volatile byte[] replyPayload = new byte[0];
	private volatile Line line;
	private int eventId = 0x8000;

	public void setReplyPayload(byte... payload) {
		replyPayload = payload;
	}

	/**
	 * Sends an event message of the given command code (no flag bits) with the payload.
	 */
	public synchronized void event(int command, byte... payload) throws IOException {
		int id = eventId++;
		byte[] message = new byte[8 + payload.length + 4];
		message[0] = 2;
		message[1] = 1;
		message[2] = (byte) (id >> 8);
		message[3] = (byte) id;
		message[4] = (byte) (payload.length >> 8);
		message[5] = (byte) payload.length;
		message[7] = (byte) command;
		System.arraycopy(payload, 0, message, 8, payload.length);
		long c = crc(message, 8 + payload.length);
		for (int i = 0; i < 4; i++) {
			message[8 + payload.length + i] = (byte) (c >> (24 - 8 * i));
		}
		line.send(frame(message));
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		for (byte b : data) {
			int c = b & 0xFF;
			if (c == '~') {
				if (frame.size() >= 12) {
					handle(frame.toByteArray(), line);
				}
				frame.reset();
			} else if (c == '}') {
				escaped = true;
			} else {
				frame.write(escaped ? c ^ 0x20 : c);
				escaped = false;
			}
		}
	}

	private void handle(byte[] f, Line line) throws IOException {
		int n = f.length - 4;
		long crc = (f[n] & 0xFFL) << 24 | (f[n + 1] & 0xFF) << 16 | (f[n + 2] & 0xFF) << 8 | f[n + 3] & 0xFF;
		if (crc(f, n) != crc) {
			return;
		}
		byte[] message = new byte[n];
		System.arraycopy(f, 0, message, 0, n);
		messages.add(message);
		if ((message[6] & 0xC0) == 0) { // a request that wants a reply
			byte[] payload = replyPayload;
			byte[] reply = new byte[8 + payload.length + 4];
			reply[0] = 2;
			reply[1] = 1;
			reply[2] = message[2];
			reply[3] = message[3];
			reply[4] = (byte) (payload.length >> 8);
			reply[5] = (byte) payload.length;
			reply[6] = (byte) (message[6] | 0x80);
			reply[7] = message[7];
			System.arraycopy(payload, 0, reply, 8, payload.length);
			long c = crc(reply, 8 + payload.length);
			for (int i = 0; i < 4; i++) {
				reply[8 + payload.length + i] = (byte) (c >> (24 - 8 * i));
			}
			line.send(frame(reply));
		}
	}

	private static long crc(byte[] data, int len) {
		CRC32 crc = new CRC32();
		crc.update(data, 0, len);
		return crc.getValue();
	}

	private static byte[] frame(byte[] message) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('~');
		for (byte b : message) {
			int c = b & 0xFF;
			if (c == '~' || c == '}') {
				out.write('}');
				c ^= 0x20;
			}
			out.write(c);
		}
		out.write('~');
		return out.toByteArray();
	}
}
