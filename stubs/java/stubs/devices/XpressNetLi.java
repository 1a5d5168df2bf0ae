package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Lenz LI100/LI101 serial XpressNet interface (and the serial interfaces speaking
 * the same frames) behind the network serial server, for driver tests: frames are the header byte
 * (low nibble = number of data bytes), the data and the XOR of header and data; each is recorded
 * (without prefix or line byte). Version requests get a command station version (3.6, LZ100) or
 * interface version. It keeps each locomotive's step mode, speed byte (bit 7 = forward) and
 * functions F0-F28 from its drive and function frames (speed byte 0, 128 steps, all off until then);
 * locomotive information requests (E3 00, and E3 09 for F13-F28) get that state. It keeps the
 * output last switched on (0x52 with bit 3) of each turnout; an accessory request (0x42 address
 * nibble) gets the nibble's turnouts where it holds a switched one (accessory decoder without
 * feedback), otherwise the inputs last set by {@link #feedback} (feedback module). The loco
 * database request (MoBaSbS) gets its end entry; every other frame gets "command accepted"
 * (01 04 05).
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
	/** The same nibbles' turnouts (bits 0-1 the first, 2-3 the second: 1 output 1, 2 output 2), 0 if none switched. */
	private final int[] turnouts = new int[256];
	/** By address: step mode (the information's code: 0 14, 1 27, 2 28, 4 128 steps), speed byte, functions (bit n: Fn). */
	private final Map<Integer, long[]> locos = new HashMap<>();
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
			int[] held = held(frame);
			if (held != null) {
				send(held);
			} else if (header == 0x21 && frame[1] == 0x21) {
				send(0x63, 0x21, 0x36, 0x00);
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
	 * The answer (header and data) to a locomotive information request or to an accessory request
	 * of a nibble holding a switched turnout, from what the station holds; null for any other
	 * frame, keeping what a drive, function or turnout frame sets. {@link XpressNetLan} answers from
	 * it too.
	 */
	synchronized int[] held(byte[] f) {
		int header = f[0] & 0xff;
		int db1 = f[1] & 0xff;
		if (header == 0xE3 && db1 == 0x00) { // locomotive information: F0 in bit 4, F1-F4, F5-F12
			long[] loco = loco(f);
			long fn = loco[2];
			return new int[] { 0xE4, (int) loco[0], (int) loco[1], (int) ((fn & 1) << 4 | fn >> 1 & 0x0F), (int) (fn >> 5 & 0xFF) };
		} else if (header == 0xE3 && db1 == 0x09) { // F13-F20, F21-F28
			long fn = loco(f)[2];
			return new int[] { 0xE3, 0x52, (int) (fn >> 13 & 0xFF), (int) (fn >> 21 & 0xFF) };
		} else if (header == 0x42 && turnouts[(db1 & 0x7F) * 2 + (f[2] & 1)] != 0) { // accessory decoder without feedback
			return new int[] { 0x42, db1 & 0x7F, (f[2] & 1) << 4 | turnouts[(db1 & 0x7F) * 2 + (f[2] & 1)] };
		} else if (header == 0x52 && (f[2] & 0x08) != 0) { // address, 1000 D BB P: output pair BB, output P on
			int pair = f[2] >> 1 & 3;
			int i = (db1 & 0x7F) * 2 + (pair >> 1);
			int shift = (pair & 1) * 2;
			turnouts[i] = turnouts[i] & ~(3 << shift) | ((f[2] & 1) + 1) << shift;
		} else if (header == 0xE4 && (db1 & 0xF0) == 0x10) { // drive: 0x10 14, 0x11 27, 0x12 28, 0x13 128 steps
			long[] loco = loco(f);
			loco[0] = (db1 & 0x0F) == 3 ? 4 : db1 & 0x0F;
			loco[1] = f[4] & 0xff;
		} else if (header == 0xE4 && (db1 & 0xF0) == 0x20) {
			// function group: 0x20 F0 (bit 4) and F1-F4, 0x21 F5-F8, 0x22 F9-F12, 0x23 F13-F20, 0x28 F21-F28
			int g = db1 & 0x0F;
			int data = f[4] & 0xff;
			int first = g == 0 ? 0 : g == 1 ? 5 : g == 2 ? 9 : g == 3 ? 13 : 21;
			int width = g == 0 ? 5 : g < 3 ? 4 : 8;
			long bits = g == 0 ? (data & 0x0F) << 1 | data >> 4 & 1 : data & (1 << width) - 1;
			long[] loco = loco(f);
			loco[2] = loco[2] & ~((1L << width) - 1 << first) | bits << first;
		}
		return null;
	}

	/** The state of the locomotive whose address the frame's bytes 2-3 hold. */
	private long[] loco(byte[] f) {
		return locos.computeIfAbsent((f[2] & 0x3f) << 8 | f[3] & 0xff, a -> new long[] { 4, 0, 0 });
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
