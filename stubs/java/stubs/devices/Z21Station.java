package stubs.devices;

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

/**
 * Stand-in for a Roco Z21 command station (UDP, LAN protocol) on a loopback port, for driver
 * tests: every frame (length, header, data, all little-endian) is recorded; it answers what the
 * driver waits for: serial number (0x10), hardware info (0x1A), RM bus data (0x81 -> 0x80),
 * system state (0x85 -> 0x84) and the X-bus requests (version, status, firmware, power, loco and
 * turnout info). It keeps each locomotive's step mode and speed byte from its last drive request
 * and the functions switched on (at rest, forward, 128 steps, all off until then); a loco info
 * request gets that state, and so does the client after each drive and function command (the
 * station's broadcast). It keeps each turnout's output last switched on (LAN_X_SET_TURNOUT with
 * bit 3), which a turnout info request gets (1 output 1, 2 output 2, 0 none switched).
 * {@link #sendRmBus} reports occupancy of an RM bus group.
 */
public final class Z21Station implements AutoCloseable {
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	/** By address: step mode (LAN_X_LOCO_INFO code: 0 14, 2 28, 4 128 steps), speed byte, functions (bit n: Fn). */
	private final Map<Integer, long[]> locos = new HashMap<>();
	/** By address: the turnout info state. */
	private final Map<Integer, Integer> turnouts = new HashMap<>();
	private final DatagramSocket socket;
	private volatile SocketAddress client;

	public Z21Station() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "Z21 stand-in");
		thread.setDaemon(true);
		thread.start();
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
				client = packet.getSocketAddress();
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				for (int pos = 0; pos + 4 <= data.length;) {
					int len = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
					if (len < 4 || pos + len > data.length) {
						break;
					}
					byte[] frame = Arrays.copyOfRange(data, pos, pos + len);
					frames.add(frame);
					answer(frame);
					pos += len;
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void answer(byte[] f) throws IOException {
		int header = (f[2] & 0xff) | (f[3] & 0xff) << 8;
		switch (header) {
		case 0x10:
			send(0x10, 0x39, 0x30, 0x00, 0x00);
			break;
		case 0x1A:
			send(0x1A, 0x01, 0x02, 0x00, 0x00, 0x30, 0x01, 0x00, 0x00);
			break;
		case 0x81:
			// The ten occupancy bytes are always zero in this answer, while the real station
			// reports its feedback modules' inputs; only sendRmBus sends set bits here.
			send(0x80, f[4] & 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			break;
		case 0x85:
			// The system state comes back all zero here, while the real station fills these bytes
			// with its measured currents, temperature, voltages and central state.
			send(0x84, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			break;
		case 0x40:
			answerX(f);
			break;
		default:
		}
	}

	private void answerX(byte[] f) throws IOException {
		int x = f[4] & 0xff;
		int db0 = f.length > 5 ? f[5] & 0xff : 0;
		if (x == 0x21 && db0 == 0x21) {
			sendX(0x63, 0x21, 0x30, 0x12);
		} else if (x == 0x21 && db0 == 0x24) {
			// The status byte is fixed here and does not follow the track power commands below,
			// while the real station reports its current state.
			sendX(0x62, 0x22, 0x00);
		} else if (x == 0x21 && (db0 == 0x80 || db0 == 0x81)) {
			sendX(0x61, db0 & 1);
		} else if (x == 0xF1 && db0 == 0x0A) {
			sendX(0xF3, 0x0A, 0x01, 0x30);
		} else if (x == 0x43) {
			sendX(0x43, f[5] & 0xff, f[6] & 0xff, turnouts.getOrDefault((f[5] & 0xff) << 8 | f[6] & 0xff, 0));
		} else if (x == 0x53 && (f[7] & 0x08) != 0) { // 10Q0 A00P: output P on
			turnouts.put((f[5] & 0xff) << 8 | f[6] & 0xff, (f[7] & 1) + 1);
		} else if (x == 0xE3) {
			sendLocoInfo(f);
		} else if (x == 0xE4 && (db0 & 0xF0) == 0x10) {
			// drive: step mode (0x10 14, 0x12 28, 0x13 128 steps) and speed byte (bit 7 = forward)
			long[] loco = loco(f);
			loco[0] = (db0 & 0x0F) == 3 ? 4 : db0 & 0x0F;
			loco[1] = f[8] & 0xff;
			// The loco info goes to the last client after every drive command, while the real
			// station sends it only to clients that asked for that locomotive.
			sendLocoInfo(f);
		} else if (x == 0xE4 && db0 == 0xF8) {
			// function: bits 7-6 off (0), on (1) or toggle (2), bits 5-0 the function number
			long[] loco = loco(f);
			long bit = 1L << (f[8] & 0x3F);
			int how = (f[8] & 0xC0) >> 6;
			loco[2] = how == 0 ? loco[2] & ~bit : how == 1 ? loco[2] | bit : loco[2] ^ bit;
			sendLocoInfo(f);
		}
	}

	/** The state of the locomotive whose address the frame's bytes 6-7 hold. */
	private long[] loco(byte[] f) {
		return locos.computeIfAbsent((f[6] & 0x3f) << 8 | f[7] & 0xff, a -> new long[] { 4, 0x80, 0 });
	}

	/** LAN_X_LOCO_INFO of the frame's locomotive: F0 in bit 4 and F1-F4 in bits 0-3, then F5-F28. */
	private void sendLocoInfo(byte[] f) throws IOException {
		long[] loco = loco(f);
		long fn = loco[2];
		sendX(0xEF, f[6] & 0x3f, f[7] & 0xff, (int) loco[0], (int) loco[1], (int) ((fn & 1) << 4 | fn >> 1 & 0x0F),
				(int) (fn >> 5 & 0xff), (int) (fn >> 13 & 0xff), (int) (fn >> 21 & 0xff));
	}

	private void sendX(int... bytes) throws IOException {
		int[] data = Arrays.copyOf(bytes, bytes.length + 1);
		int xor = 0;
		for (int b : bytes) {
			xor ^= b;
		}
		data[bytes.length] = xor;
		send(0x40, data);
	}

	private void send(int header, int... data) throws IOException {
		byte[] out = new byte[4 + data.length];
		out[0] = (byte) out.length;
		out[2] = (byte) header;
		out[3] = (byte) (header >> 8);
		for (int i = 0; i < data.length; i++) {
			out[4 + i] = (byte) data[i];
		}
		SocketAddress to = client;
		if (to != null) {
			socket.send(new DatagramPacket(out, out.length, to));
		}
	}

	/** Reports the RM bus group (0 or 1): ten module bytes, one bit per input. */
	public void sendRmBus(int group, int... modules) throws IOException {
		int[] data = new int[11];
		data[0] = group;
		System.arraycopy(modules, 0, data, 1, Math.min(10, modules.length));
		send(0x80, data);
	}

	/** The first recorded frame whose bytes from 2 on start with the prefix, waiting up to 3 s. */
	public byte[] await(int... prefix) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (byte[] f : frames) {
				boolean match = f.length >= 2 + prefix.length;
				for (int j = 0; match && j < prefix.length; j++) {
					match = (f[2 + j] & 0xff) == prefix[j];
				}
				if (match) {
					return f;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Override
	public void close() {
		socket.close();
	}
}
