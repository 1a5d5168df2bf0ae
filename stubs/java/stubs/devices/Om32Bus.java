package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Dinamo OM32/OC32 output module bus (serial, 19200 baud odd parity) behind the
 * network serial server, for driver tests. A command frame is five bytes: header (bit 7 clear;
 * module in bits 5..2, bit 6 set on the repeated "response" copy), then command, output and
 * parameter with bit 7 set, and a check byte (bit 7 set) that brings the low seven bits of the
 * sum of all five to zero. The modules never answer; frames are recorded, bad sums apart.
 */
public final class Om32Bus implements SerialDevice {
	/** Frames with a good check byte. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	/** Frames whose sum did not come to zero. */
	public final List<byte[]> badFrames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			if ((buf[pos] & 0x80) != 0) {
				pos++; // not a header: skipped
				continue;
			}
			if (pos + 5 > buf.length) {
				break;
			}
			byte[] frame = new byte[5];
			System.arraycopy(buf, pos, frame, 0, 5);
			pos += 5;
			int sum = 0;
			for (byte b : frame) {
				sum += b & 0xFF;
			}
			((sum & 0x7F) == 0 ? frames : badFrames).add(frame);
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}
}
