package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Lenz LI100/LI101 serial XpressNet interface (and the serial interfaces speaking
 * the same frames) behind the network serial server, for driver tests: frames are the header byte
 * (low nibble = number of data bytes), the data and the XOR of header and data; each is recorded
 * (without prefix or line byte). Version requests get a command station version (3.6, LZ100) or
 * interface version, locomotive information requests a stopped locomotive with 128 steps, the
 * loco database request (MoBaSbS) its end entry, feedback requests (0x42 address nibble) the
 * inputs last set by {@link #feedback}; every other frame gets "command accepted" (01 04 05).
 * <p>
 * A frame the driver sends after 0xFF 0xFE (LI-USB) is answered with that prefix, and feedback
 * broadcasts then go out after 0xFF 0xFD. With the line acknowledge ({@link #XpressNetLi(boolean)},
 * the Roco interface) each frame comes after a line byte (0 for XpressNet, 0x2x/0x40 for the
 * interface's own settings) and each frame to the driver after a 0 byte; every frame is first
 * acknowledged with 00 01 00 01, then an XpressNet frame answered as above where it asks for
 * data (a setting gets only the acknowledge); the driver's own
 * acknowledge byte (0x10) after each frame it read is skipped.
 */
public final class XpressNetLi implements SerialDevice {
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final boolean lineAck;
	/** The four inputs of each feedback address and nibble (index address * 2 + nibble). */
	private final int[] inputs = new int[256];
	private boolean prefixed;
	private int skip;
	/** The line byte before the frame in progress, -1 before it came. */
	private int lineByte = -1;
	private Line line;

	public XpressNetLi() {
		this(false);
	}

	public XpressNetLi(boolean lineAck) {
		this.lineAck = lineAck;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		for (byte b : data) {
			int v = b & 0xff;
			if (skip > 0) { // 0xFE after 0xFF
				skip--;
				continue;
			}
			if (pending.size() == 0) {
				if (!lineAck && v == 0xFF) {
					prefixed = true;
					skip = 1;
					continue;
				}
				if (lineAck && lineByte < 0) {
					lineByte = v == 0x10 ? -1 : v; // 0x10: the driver's acknowledge of a frame it read
					continue;
				}
			}
			pending.write(b);
			byte[] frame = pending.toByteArray();
			if (frame.length < (frame[0] & 0x0f) + 2) {
				continue;
			}
			pending.reset();
			frames.add(frame);
			if (lineAck) {
				send(0x01, 0x00);
				boolean setting = lineByte != 0;
				lineByte = -1;
				if (setting) { // the interface's own setting: only acknowledged
					continue;
				}
			}
			int header = frame[0] & 0xff;
			if (header == 0x21 && frame[1] == 0x21) {
				send(0x63, 0x21, 0x36, 0x00);
			} else if (header == 0xE3 && frame[1] == 0x00) { // locomotive information: 128 steps, stopped
				send(0xE4, 0x04, 0x00, 0x00, 0x00);
			} else if (header == 0xE3 && (frame[1] & 0xff) == 0xD8) { // loco database: empty, its end entry
				send(0xED, 0xE0, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			} else if (header == 0x42) {
				int address = frame[1] & 0x7F;
				int nibble = frame[2] & 1;
				send(0x42, address, 0x40 | nibble << 4 | inputs[address * 2 + nibble]);
			} else if (header == 0xF0) {
				send(0x02, 0x10, 0x01);
			} else if (!lineAck) {
				send(0x01, 0x04);
			}
		}
	}

	/**
	 * Sends a feedback broadcast of one XpressNet feedback address (0-127) with its data byte
	 * (bit 4 = upper nibble, bits 0-3 = the four inputs; type bits 0x40 = feedback module).
	 */
	public synchronized void feedback(int address, int data) throws IOException {
		inputs[(address & 0x7F) * 2 + ((data >> 4) & 1)] = data & 0x0F;
		line.send(frame(prefixed ? new byte[] { (byte) 0xFF, (byte) 0xFD } : lead(), 0x42, address, data));
	}

	/** What goes before a frame to the driver: its prefix or line byte, if any. */
	private byte[] lead() {
		return prefixed ? new byte[] { (byte) 0xFF, (byte) 0xFE } : lineAck ? new byte[] { 0 } : new byte[0];
	}

	private void send(int... bytes) throws IOException {
		line.send(frame(lead(), bytes));
	}

	/** The lead, the bytes and their XOR. */
	private static byte[] frame(byte[] lead, int... bytes) {
		byte[] out = new byte[lead.length + bytes.length + 1];
		System.arraycopy(lead, 0, out, 0, lead.length);
		int x = 0;
		for (int i = 0; i < bytes.length; i++) {
			out[lead.length + i] = (byte) bytes[i];
			x ^= bytes[i];
		}
		out[out.length - 1] = (byte) x;
		return out;
	}

	/** The first recorded frame with the header, waiting up to 5 s; null if none came. */
	public byte[] await(int header) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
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
