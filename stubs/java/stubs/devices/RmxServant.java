package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;
import stubs.serial.TcpDeviceServer;

/**
 * Stand-in for an RMX central unit (the "servant"), for driver tests: over the network serial
 * server (RMX: frames [125, length, type, data..., XOR of all bytes before]) or on a loopback TCP
 * port (RMX_NET, see {@link TcpServer}: frames [124, length, type, data...] without checksum);
 * length counts the whole frame. Every frame is recorded as received. A locomotive speed or
 * function request (types 36, 40) is answered with the same message (the unit reports the new
 * state); CONTROL (3) with STATUS (4): bit 7 = track power, switched on by code 0x80 and off by
 * 0x40 (the serial unit: channel 0, code; the network unit: code, 1); READ (6) bus, address with
 * READ bus, address, value; MULTIPLEX_CHANNEL (32) address high, low with the address, a channel
 * number of its own (1, 2, ...), mode 2 and count 1; the loco database request (8, mode) with ACK
 * and an ACK ending the (empty) list; a database write (8 with a name) with ACK and the entry;
 * NACK (1) gets no answer, anything else an ACK. WRITE (5) bus, address, value sets the bus
 * memory (2 x 128 registers); {@link #set} changes it as a bus device does and reports it
 * unasked (READ).
 */
public final class RmxServant implements SerialDevice {
	/** Frames received, each as sent by the driver. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final int address;
	private final boolean checksum;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final int[][] memory = new int[2][128];
	private final List<Integer> channels = new CopyOnWriteArrayList<>();
	private volatile boolean power;
	private Line line;

	/** The serial unit: address 125, with checksum. */
	public RmxServant() {
		this(125, true);
	}

	private RmxServant(int address, boolean checksum) {
		this.address = address;
		this.checksum = checksum;
	}

	/** Sets a register, as a device on the bus does (e.g. a feedback module), and reports it. */
	public synchronized void set(int bus, int address, int value) throws IOException {
		memory[bus][address] = value;
		if (line != null) {
			line.send(frame(new byte[] { 6, (byte) bus, (byte) address, (byte) value }));
		}
	}

	/** The value of a register, as the bus holds it. */
	public synchronized int get(int bus, int address) {
		return memory[bus][address];
	}

	public boolean isPowerOn() {
		return power;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos + 1 < buf.length) {
			if ((buf[pos] & 0xFF) != address) {
				pos++;
				continue;
			}
			int len = buf[pos + 1] & 0xFF;
			if (pos + len > buf.length) {
				break;
			}
			byte[] frame = new byte[len];
			System.arraycopy(buf, pos, frame, 0, len);
			pos += len;
			frames.add(frame);
			int type = frame[2] & 0xFF;
			byte[] message = new byte[len - 2 - (checksum ? 1 : 0)];
			System.arraycopy(frame, 2, message, 0, message.length);
			int d0 = message.length > 1 ? message[1] & 0xFF : 0, d1 = message.length > 2 ? message[2] & 0xFF : 0;
			if (type == 36 || type == 40) {
				line.send(frame(message));
			} else if (type == 3) {
				int code = checksum ? (d0 == 0 ? d1 : 0) : d0;
				if ((code & 0x80) != 0) {
					power = true;
				} else if ((code & 0x40) != 0) {
					power = false;
				}
				line.send(frame(new byte[] { 4, (byte) (power ? 0x80 : 0) }));
			} else if (type == 6) {
				line.send(frame(new byte[] { 6, (byte) d0, (byte) d1, (byte) memory[d0 & 1][d1 & 0x7F] }));
			} else if (type == 32) {
				int loco = d0 << 8 | d1;
				if (!channels.contains(loco)) {
					channels.add(loco);
				}
				line.send(frame(new byte[] { 32, (byte) d0, (byte) d1, (byte) (channels.indexOf(loco) + 1), 2, 1 }));
			} else if (type == 8) {
				line.send(frame(new byte[] { 0 }));
				line.send(message.length > 2 ? frame(message) : frame(new byte[] { 0 }));
			} else if (type != 1) {
				if (type == 5) {
					memory[d0 & 1][d1 & 0x7F] = message[3] & 0xFF;
				}
				line.send(frame(new byte[] { 0 }));
			}
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private byte[] frame(byte[] message) {
		int len = message.length + (checksum ? 3 : 2);
		byte[] frame = new byte[len];
		frame[0] = (byte) address;
		frame[1] = (byte) len;
		System.arraycopy(message, 0, frame, 2, message.length);
		if (checksum) {
			int x = 0;
			for (int i = 0; i < len - 1; i++) {
				x ^= frame[i];
			}
			frame[len - 1] = (byte) x;
		}
		return frame;
	}

	/**
	 * The network unit (RMX_NET) on a loopback port: address 124, no checksum; one client at a time.
	 */
	public static final class TcpServer extends TcpDeviceServer {
		public final RmxServant servant;

		public TcpServer() throws IOException {
			this(new RmxServant(124, false));
		}

		private TcpServer(RmxServant servant) throws IOException {
			super(servant, "RMX stand-in");
			this.servant = servant;
		}
	}
}
