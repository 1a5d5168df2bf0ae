package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import stubs.serial.SerialDevice;

/**
 * Stand-in for an FCC Selectrix central (serial, 230400 baud) behind the network serial server,
 * for driver tests. Register commands are three bytes: bus, address, value. Address 0xFF sets
 * the track power (value 1 on, 0 off), address | 0x80 writes the register; both are answered with
 * the result 0. A plain address reads the register, answered with its value. The bus memory
 * (4 x 128 registers) and the power state are kept; everything received is recorded.
 */
public final class FccCentral implements SerialDevice {
	/** All bytes received, in order. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final int[][] memory = new int[4][128];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile boolean power;

	public synchronized int get(int bus, int address) {
		return memory[bus][address];
	}

	public boolean isPowerOn() {
		return power;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		received.write(data);
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos + 3 <= buf.length) {
			int bus = buf[pos] & 3;
			int address = buf[pos + 1] & 0xFF;
			int value = buf[pos + 2] & 0xFF;
			pos += 3;
			int answer = 0;
			if (address == 0xFF) {
				power = value != 0;
			} else if ((address & 0x80) != 0) {
				memory[bus][address & 0x7F] = value;
			} else {
				answer = memory[bus][address];
			}
			line.send(new byte[] { (byte) answer });
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}
}
