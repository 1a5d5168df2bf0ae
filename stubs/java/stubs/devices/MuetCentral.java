package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Müt SLX central (serial, 19200 baud) behind the network serial server, for
 * driver tests. Bytes 240..249 select bus 0..9; address | 0x80 followed by a value writes a
 * register (no answer); a lone address (below 112) reads it, answered with address, value.
 * Command 113 switches automatic feedback: 113, 4 (on) or 5 (off), first, last register of the
 * current bus; 113, 1 starts it, 113, 0 stops it. While it runs, a register changed by {@link #set}
 * is reported as 128 + bus, address, value. The bus memory (16 x 128 registers) is kept and
 * everything received is recorded.
 */
public final class MuetCentral implements SerialDevice {
	/** All bytes received, in order. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final int[][] memory = new int[16][128];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int bus;
	private boolean autoFeedback;
	private Line line;

	public synchronized int get(int bus, int address) {
		return memory[bus][address];
	}

	/** Sets a register, as a device on the bus does (e.g. a feedback module). */
	public synchronized void set(int bus, int address, int value) throws IOException {
		memory[bus][address] = value;
		if (autoFeedback && line != null) {
			line.send(new byte[] { (byte) (128 + bus), (byte) address, (byte) value });
		}
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		received.write(data);
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			int b = buf[pos] & 0xFF;
			if (b >= 240 && b < 250) {
				bus = b - 240;
				pos++;
			} else if (b == 113) {
				int length = pos + 1 < buf.length && (buf[pos + 1] == 4 || buf[pos + 1] == 5) ? 4 : 2;
				if (pos + length > buf.length) {
					break;
				}
				if (length == 2) {
					autoFeedback = buf[pos + 1] != 0;
				}
				pos += length;
			} else if ((b & 0x80) != 0) {
				if (pos + 2 > buf.length) {
					break;
				}
				memory[bus][b & 0x7F] = buf[pos + 1] & 0xFF;
				pos += 2;
			} else {
				pos++;
				line.send(new byte[] { (byte) b, (byte) memory[bus][b] });
			}
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}
}
