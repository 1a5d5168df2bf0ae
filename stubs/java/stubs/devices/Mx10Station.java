package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Zimo MX10 command station on its UDP port (loopback), for driver tests: each
 * datagram (payload length, 2 unused bytes, source group, address/type byte, command code word,
 * payload) is recorded; the ping of the network group is greeted (network group, address 0) and
 * every request or command is acknowledged (same group and address, type ACK, same code, eight
 * zero bytes of data); {@link #mx10Feedback} sends an accessory event to the driver.
 * <p>
 * {@link #serial()} makes the MX10 behind the network serial server (MX10S) instead: frames are
 * 5A 32, payload length, the message (source, address/type, code word, payload), 00 00 32 5A; the
 * ping is 5A 32 32 5A. They are recorded and answered in the datagram form above (length word
 * and 2 unused bytes first), the answers sent in the serial form.
 * <p>
 * {@link #mx1()} makes a Zimo MX1 on a serial line instead: frames are SOH SOH, the message
 * (sequence, type byte, command, data) with SOH/EOT/DLE sent as DLE and the byte XOR 0x20, its
 * XOR, EOT. Each message is recorded without framing; each request (bit 7 of the type byte clear)
 * is answered with status OK and zero data, a locomotive query (LOC_QUERY) with the locomotive's
 * memory: address word, speed, direction byte and function bytes as its last LOC command set them,
 * its FUNCTIONS commands toggling F0 (0x10 of the direction byte) and the functions flagged (all 0
 * until then); {@link #mx9Feedback} sends an MX9 feedback event.
 */
public final class Mx10Station implements AutoCloseable, SerialDevice {
	public final List<byte[]> messages = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private final boolean mx1;
	private Line line;
	private volatile SocketAddress client;
	private int sequence;
	/** MX1: by address word, the LOC command's data (address word, speed, direction, functions). */
	private final Map<Integer, byte[]> locos = new HashMap<>();

	public Mx10Station() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		mx1 = false;
		Thread thread = new Thread(this::serve, "MX10 stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private Mx10Station(boolean mx1) {
		socket = null;
		this.mx1 = mx1;
	}

	/** An MX10 on a serial line, for {@link stubs.serial.SerialServer#addDevice}. */
	public static Mx10Station serial() {
		return new Mx10Station(false);
	}

	/** An MX1 on a serial line, for {@link stubs.serial.SerialServer#addDevice}. */
	public static Mx10Station mx1() {
		return new Mx10Station(true);
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		if (mx1) {
			receivedMx1(data);
			return;
		}
		for (byte b : data) {
			pending.write(b);
			byte[] f = pending.toByteArray();
			if ((f[0] & 0xff) != 0x5A || f.length >= 2 && (f[1] & 0xff) != 0x32) {
				pending.reset(); // out of step: wait for the next start
				continue;
			}
			if (f.length < 4) {
				continue;
			}
			byte[] m;
			if ((f[2] & 0xff) == 0x32 && (f[3] & 0xff) == 0x5A) { // ping: CMD of the network group to address 6
				m = new byte[] { 0, 0, 0, 0, 0x0A, 6 << 2 | 1, 0, 0 };
			} else if (f.length == 3 + 4 + (f[2] & 0xff) + 4) {
				m = new byte[4 + f.length - 7];
				m[0] = f[2];
				System.arraycopy(f, 3, m, 4, m.length - 4);
			} else {
				continue;
			}
			pending.reset();
			byte[] reply = answer(m);
			if (reply != null) {
				sendSerial(reply);
			}
		}
	}

	/** Sends a message (datagram form) in the serial form. */
	private void sendSerial(byte[] m) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x5A);
		out.write(0x32);
		out.write(m[0]);
		out.write(m, 4, m.length - 4);
		out.write(new byte[] { 0, 0, 0x32, 0x5A });
		line.send(out.toByteArray());
	}

	/**
	 * Sends an MX10 accessory event (accessory group, address 4, EVT), as the station reports a
	 * switched accessory: the decoder word (0x3000 + decoder), the port byte (output pair * 2, +1
	 * for green) and the value.
	 */
	public synchronized void mx10Feedback(int word, int port, int value) throws IOException {
		byte[] m = { 4, 0, 0, 0, 0x01, 4 << 2 | 2, 0, 0, (byte) word, (byte) (word >> 8), (byte) port, (byte) value };
		if (socket != null) {
			socket.send(new DatagramPacket(m, m.length, client));
		} else {
			sendSerial(m);
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		byte[] buffer = new byte[1500];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] m = Arrays.copyOf(packet.getData(), packet.getLength());
				if (m.length < 8) {
					continue;
				}
				client = packet.getSocketAddress();
				byte[] reply = answer(m);
				if (reply != null) {
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void receivedMx1(byte[] data) throws IOException {
		for (byte b : data) {
			if (b == 0x01) { // SOH: a frame starts
				pending.reset();
			} else if (b != 0x17) {
				pending.write(b);
			} else { // EOT
				byte[] raw = pending.toByteArray();
				pending.reset();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int i = 0; i < raw.length; i++) {
					body.write(raw[i] == 0x10 && i + 1 < raw.length ? raw[++i] ^ 0x20 : raw[i]);
				}
				byte[] m = Arrays.copyOf(body.toByteArray(), Math.max(body.size() - 1, 0)); // without the XOR
				if (m.length < 3) {
					continue;
				}
				messages.add(m);
				if ((m[1] & 0x80) == 0) { // a request: OK, with zero data or the locomotive's memory
					byte[] reply = new byte[24];
					reply[1] = (byte) (m[1] | 0x80);
					reply[2] = m[2];
					reply[3] = m[0];
					if (m[1] == 0 && (m[2] == 2 || m[2] == 3 || m[2] == 0x13)) { // LOC, FUNCTIONS, LOC_QUERY
						byte[] loco = locos.computeIfAbsent((m[3] & 0xff) << 8 | m[4] & 0xff,
								a -> new byte[] { m[3], m[4], 0, 0, 0, 0 });
						if (m[2] == 2) {
							System.arraycopy(m, 3, loco, 0, 6);
						} else if (m[2] == 3) {
							loco[3] ^= m[5] & 0x10;
							loco[4] ^= m[6];
							loco[5] ^= m[7];
						} else {
							System.arraycopy(loco, 0, reply, 5, 6);
						}
					}
					sendMx1(reply);
				}
			}
		}
	}

	private synchronized void sendMx1(byte[] m) throws IOException {
		m[0] = (byte) ++sequence;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		out.write(0x01);
		int x = 0;
		for (int i = 0; i <= m.length; i++) {
			int b = i < m.length ? m[i] & 0xff : x;
			x ^= b;
			if (b == 0x01 || b == 0x17 || b == 0x10) {
				out.write(0x10);
				b ^= 0x20;
			}
			out.write(b);
		}
		out.write(0x17);
		line.send(out.toByteArray());
	}

	/**
	 * Sends an MX9 feedback event (MX1): the port (0-7) of the module reports the state (0 free,
	 * 1 occupied).
	 */
	public void mx9Feedback(int module, int port, int state) throws IOException {
		sendMx1(new byte[] { 0, 0x40, 3, 0, (byte) module, (byte) port, (byte) (0xC0 | state << 3) });
	}

	/** Records the message (datagram form) and gives the answer, null for none. */
	private byte[] answer(byte[] m) {
		messages.add(m);
		int source = m[4] & 0xff;
		int address = (m[5] & 0xff) >>> 2;
		int type = m[5] & 3;
		if (type == 2 || type == 3) {
			return null; // events and acknowledgements get no answer
		}
		if (source == 0x0A && address == 6) {
			return reply(0x0A, 0, 2, m[6], m[7]);
		}
		return reply(source, address, 3, m[6], m[7]);
	}

	private static byte[] reply(int source, int address, int type, byte codeLow, byte codeHigh) {
		byte[] out = new byte[8 + 8];
		out[0] = 8;
		out[4] = (byte) source;
		out[5] = (byte) (address << 2 | type);
		out[6] = codeLow;
		out[7] = codeHigh;
		return out;
	}

	@Override
	public void close() {
		if (socket != null) {
			socket.close();
		}
	}
}
