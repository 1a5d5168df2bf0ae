package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a chain of Dinamo PM32 modules (serial, 19200 baud odd parity) behind the network
 * serial server, for driver tests. A message: first byte with bit 7 clear (module in bits 4..2,
 * bit 0 set, bit 6 the alternating flag, bit 5 terminal), second byte 0x80 | opcode << 3 | count,
 * count values with bit 7 set, and a check byte (bit 7 set) bringing the low seven bits of the sum
 * to zero. Messages with a good sum are recorded; a module present in the chain answers each
 * message with a poll reply carrying its input byte ({@link #setInputs}), and a switch command
 * (SWITCH_GREEN 2 / SWITCH_RED 3) with the switch report of that output, as the module reports
 * the turnouts it switched.
 */
public final class Pm32Chain implements SerialDevice {
	/** Messages received with a good check byte. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final int modules;
	private volatile int inputs;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/** A chain of the given number of modules (numbered from 0). */
	public Pm32Chain(int modules) {
		this.modules = modules;
	}

	/** The input bits (0..127) the modules report from now on. */
	public void setInputs(int inputs) {
		this.inputs = inputs;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			if ((buf[pos] & 0x80) != 0) {
				pos++; // not a message start: skipped
				continue;
			}
			if (pos + 2 > buf.length) {
				break;
			}
			int len = (buf[pos + 1] & 7) + 3;
			if (pos + len > buf.length) {
				break;
			}
			byte[] frame = new byte[len];
			System.arraycopy(buf, pos, frame, 0, len);
			pos += len;
			int sum = 0;
			for (byte b : frame) {
				sum += b & 0xFF;
			}
			if ((sum & 0x7F) != 0) {
				continue;
			}
			frames.add(frame);
			int module = (frame[0] >> 2) & 7;
			int opcode = (frame[1] >> 3) & 15;
			if (module < modules && (opcode == 2 || opcode == 3)) {
				line.send(message(module, opcode, frame[2] & 0x7F));
			} else if (module < modules) {
				line.send(message(module, 0, inputs));
			}
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private static byte[] message(int module, int opcode, int value) {
		byte[] m = new byte[4];
		m[0] = (byte) (module << 2 | 1);
		m[1] = (byte) (0x80 | opcode << 3 | 1); // poll reply (opcode 0) or switch report, one value
		m[2] = (byte) (0x80 | value);
		int sum = (m[0] & 0xFF) + (m[1] & 0xFF) + (m[2] & 0xFF);
		m[3] = (byte) ((-sum) | 0x80);
		return m;
	}
}
