package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a two-bus Selectrix interface (ZS1/RSLX/ZS2 style, serial) behind the network
 * serial server, for driver tests. The driver selects a bus with 0xFE, bus; then sends 2-byte
 * requests: (address | 0x80), value to write, or address, 0 to read. Each is answered with the
 * register's value as (bus << 7 | address), value. The bus memory (2 x 128 registers) is kept and
 * everything received is recorded. {@link #plain()} is the one-bus Selectrix interface (SELECTRIX):
 * no bus selection, a write gets no answer, a read is answered with the value byte alone.
 */
public final class SlxInterface implements SerialDevice {
	/** All bytes received, in order. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final int[][] memory = new int[2][128];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int bus;
	private boolean plain;

	/** The one-bus interface (SELECTRIX). */
	public static SlxInterface plain() {
		SlxInterface device = new SlxInterface();
		device.plain = true;
		return device;
	}

	/** Sets a register, as a device on the bus does (e.g. a feedback module). */
	public synchronized void set(int bus, int address, int value) {
		memory[bus][address] = value;
	}

	/** The value of a register, as the bus holds it. */
	public synchronized int get(int bus, int address) {
		return memory[bus][address];
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		received.write(data);
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos + 2 <= buf.length) {
			int first = buf[pos] & 0xFF;
			int second = buf[pos + 1] & 0xFF;
			pos += 2;
			if (plain) {
				if ((first & 0x80) != 0) {
					memory[0][first & 0x7F] = second;
				} else {
					line.send(new byte[] { (byte) memory[0][first] });
				}
				continue;
			}
			if (first == 0xFE) {
				bus = second & 1;
				continue;
			}
			int address = first & 0x7F;
			if ((first & 0x80) != 0) {
				memory[bus][address] = second;
			}
			line.send(new byte[] { (byte) (bus << 7 | address), (byte) memory[bus][address] });
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}
}
