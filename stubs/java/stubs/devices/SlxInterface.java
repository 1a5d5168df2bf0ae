package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a two-bus Selectrix interface (ZS1/RSLX/ZS2 style, serial) behind the network
 * serial server, for driver tests. The driver selects a bus with 0xFE, bus; then sends 2-byte
 * requests: (address | 0x80), value to write, or address, 0 to read. Each is answered with the
 * register's value as (bus << 7 | address), value. The bus memory (4 x 128 registers) is kept and
 * everything received is recorded. The bus selection is a write of register 0x7E (0xFE): its low
 * bit selects the bus, a high nibble 0xA is automatic feedback on, 0x5 off; while it is on, a
 * register changed by {@link #set} is reported unasked in the same 2-byte form.
 * {@link #SlxInterface(int)} with 3 buses is the ZS2 form: the selection takes two bits
 * (0xFE, bus 0..2), answers and reports are three bytes: bus, address, value, and automatic
 * feedback is switched by writing register 125 of bus 0 (0x80 on, 0x40 off).
 * {@link #plain()} is the one-bus Selectrix interface (SELECTRIX):
 * no bus selection, a write gets no answer, a read is answered with the value byte alone.
 */
public final class SlxInterface implements SerialDevice {
	/** All bytes received, in order. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final int[][] memory = new int[4][128];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final int busMask;
	private int bus;
	private boolean plain;
	private boolean autoFeedback;
	private Line line;

	/** The two-bus interface (ZS1, RSLX). */
	public SlxInterface() {
		this(2);
	}

	/** An interface with the given number of buses (2, or 3 for ZS2). */
	public SlxInterface(int buses) {
		busMask = buses > 2 ? 3 : 1;
	}

	/** The one-bus interface (SELECTRIX). */
	public static SlxInterface plain() {
		SlxInterface device = new SlxInterface();
		device.plain = true;
		return device;
	}

	/** Sets a register, as a device on the bus does (e.g. a feedback module). */
	public synchronized void set(int bus, int address, int value) throws IOException {
		memory[bus][address] = value;
		if (autoFeedback && line != null) {
			line.send(answer(bus, address));
		}
	}

	/** The value of a register, as the bus holds it. */
	public synchronized int get(int bus, int address) {
		return memory[bus][address];
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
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
				bus = second & busMask;
				if ((second & 0xF0) == 0xA0 || (second & 0xF0) == 0x50) {
					autoFeedback = (second & 0xF0) == 0xA0;
				}
				continue;
			}
			int address = first & 0x7F;
			if ((first & 0x80) != 0) {
				memory[bus][address] = second;
				if (busMask > 1 && bus == 0 && address == 125) {
					autoFeedback = (second & 0x80) != 0;
				}
			}
			line.send(answer(bus, address));
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private byte[] answer(int bus, int address) {
		if (busMask > 1) {
			return new byte[] { (byte) bus, (byte) address, (byte) memory[bus][address] };
		}
		return new byte[] { (byte) (bus << 7 | address), (byte) memory[bus][address] };
	}
}
