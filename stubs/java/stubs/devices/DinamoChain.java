package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Dinamo module chain (OC32/RM-U modules on the DINAMO interface; serial, 19200
 * baud odd parity) behind the network serial server, for driver tests. A frame: flag byte with bit
 * 7 clear (module or channel in bits 5..2, bit 6 transmit), mode byte (0xE0 | count for module
 * frames, 0xF0 | count with an address byte after it), the count data bytes with bit 7 set, and a
 * check byte (bit 7 set) bringing the low seven bits of the sum to zero. Frames with a good sum
 * are recorded; a module present in the chain answers each module frame with one carrying its
 * input byte. {@link #event} sends a module frame with the given data (e.g. an OC32 input event).
 */
public final class DinamoChain implements SerialDevice {
	/** Frames received with a good check byte. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final int modules;
	private volatile int inputs;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile Line line;

	/** A chain of the given number of modules (numbered from 0). */
	public DinamoChain(int modules) {
		this.modules = modules;
	}

	/** The input bits (0..127) the modules report from now on. */
	public void setInputs(int inputs) {
		this.inputs = inputs;
	}

	/** Sends a module frame of the module with the data bytes (0..127) to the driver. */
	public void event(int module, int... data) throws IOException {
		byte[] m = new byte[data.length + 3];
		m[0] = (byte) (module << 2 | 0x03);
		m[1] = (byte) (0xE0 | data.length);
		int sum = (m[0] & 0xFF) + (m[1] & 0xFF);
		for (int i = 0; i < data.length; i++) {
			m[i + 2] = (byte) (0x80 | data[i]);
			sum += m[i + 2] & 0xFF;
		}
		m[m.length - 1] = (byte) ((-sum) | 0x80);
		line.send(m);
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			if ((buf[pos] & 0x80) != 0) {
				pos++; // not a frame start: skipped
				continue;
			}
			if (pos + 2 > buf.length) {
				break;
			}
			int mode = buf[pos + 1] & 0xFF;
			int len = (mode & 0x0F) + ((mode & 0x10) != 0 ? 4 : 3);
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
			int module = (frame[0] >> 2) & 0xF;
			if ((mode & 0x10) == 0 && module < modules) {
				line.send(reply(module, inputs));
			}
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private static byte[] reply(int module, int value) {
		byte[] m = new byte[4];
		m[0] = (byte) (module << 2 | 0x03);
		m[1] = (byte) (0xE0 | 1);
		m[2] = (byte) (0x80 | value);
		int sum = (m[0] & 0xFF) + (m[1] & 0xFF) + (m[2] & 0xFF);
		m[3] = (byte) ((-sum) | 0x80);
		return m;
	}
}
