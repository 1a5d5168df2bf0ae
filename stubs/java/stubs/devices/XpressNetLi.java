package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Lenz LI100/LI101 serial XpressNet interface (and the serial interfaces speaking
 * the same frames) behind the network serial server, for driver tests: frames are the header byte
 * (low nibble = number of data bytes), the data and the XOR of header and data; each is recorded.
 * Version requests get a command station version (3.6, LZ100) or interface version, locomotive
 * information requests a stopped locomotive with 128 steps; every other
 * frame gets "command accepted" (01 04 05).
 */
public final class XpressNetLi implements SerialDevice {
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		for (byte b : data) {
			pending.write(b);
			byte[] frame = pending.toByteArray();
			if (frame.length < (frame[0] & 0x0f) + 2) {
				continue;
			}
			pending.reset();
			frames.add(frame);
			int header = frame[0] & 0xff;
			if (header == 0x21 && frame[1] == 0x21) {
				line.send(withChecksum(0x63, 0x21, 0x36, 0x00));
			} else if (header == 0xE3 && frame[1] == 0x00) { // locomotive information: 128 steps, stopped
				line.send(withChecksum(0xE4, 0x04, 0x00, 0x00, 0x00));
			} else if (header == 0xF0) {
				line.send(withChecksum(0x02, 0x10, 0x01));
			} else {
				line.send(withChecksum(0x01, 0x04));
			}
		}
	}

	private static byte[] withChecksum(int... bytes) {
		byte[] out = new byte[bytes.length + 1];
		int x = 0;
		for (int i = 0; i < bytes.length; i++) {
			out[i] = (byte) bytes[i];
			x ^= bytes[i];
		}
		out[bytes.length] = (byte) x;
		return out;
	}

	/** The first recorded frame with the header, waiting up to 3 s; null if none came. */
	public byte[] await(int header) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (byte[] f : frames) {
				if ((f[0] & 0xff) == header) {
					return f;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
