package stubs.devices;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for an RC-Link RailCom receiver (serial, 19200 baud) behind the network serial server,
 * for driver tests. Requests are single command bytes; answers and reports are frames ending in
 * 0xFF. The system request 0x60 is answered with 0xFD, serial 1, software 2.1, hardware 1.1; requests 0x40-0x5F with 0xFC
 * and the module number; other bytes are only recorded. {@link #reportBefore} sends a detection
 * report in front of the next answer, {@link #report} sends one at once.
 */
public final class RcLink implements SerialDevice {
	/** Command bytes received. */
	public final List<Integer> commands = new CopyOnWriteArrayList<>();
	private volatile byte[] report;
	private volatile Line line;

	/** A report frame (0xFF is appended) sent once before the next answer. */
	public void reportBefore(int... data) {
		byte[] frame = new byte[data.length + 1];
		for (int i = 0; i < data.length; i++) {
			frame[i] = (byte) data[i];
		}
		frame[data.length] = (byte) 0xFF;
		report = frame;
	}

	/** Sends a report frame (0xFF is appended) now, on the line the driver opened. */
	public void report(int... data) throws IOException {
		reportBefore(data);
		line.send(report);
		report = null;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		for (byte b : data) {
			int command = b & 0xFF;
			commands.add(command);
			byte[] before = report;
			if (before != null) {
				report = null;
				line.send(before);
			}
			if (command == 0x60) {
				line.send(new byte[] { (byte) 0xFD, 0, 1, 21, 11, (byte) 0xFF });
			} else if ((command & 0xE0) == 0x40) {
				line.send(new byte[] { (byte) 0xFC, (byte) (command & 0x1F), (byte) 0xFF });
			}
		}
	}
}
