package stubs.devices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;
import stubs.serial.TcpDeviceServer;

/**
 * Stand-in for a BrivoMex (slot protocol) command station, for driver tests: behind the network
 * serial server as a {@link SerialDevice} (BRIVOMEX, INTELLIBOX_USB) or as a loopback TCP server
 * (BRIVOMEX_TCP), or behind a text line server ({@link LineServer}, BRIVOMEX_SERVER), or as a
 * member of a multicast group on the loopback interface ({@link MulticastMember}, BRIVOMEX_MC). It
 * records every frame it gets, echoes it as the bus does, and answers what a driver waits for: LOCO_ADDR/RQ_SL_DATA/MOVE_SLOTS with the slot's SL_RD_DATA,
 * SW_ACK/SW_STATE/IMM_PACKET/WR_SL_DATA with a LONG_ACK of 0x7F. Each new address of LOCO_ADDR
 * gets the next slot from 1, free with 128 steps; a slot moved onto itself (MOVE_SLOTS) is in use,
 * and a slot keeps the status (SLOT_STAT1), speed (LOCO_SPD) and direction/F0-F4 (LOCO_DIRF)
 * set for it. Frames: opcode byte
 * with bit 7 set, length from opcode bits 5-6 (2, 4, 6) or the second byte, XOR of all = 0xFF.
 */
public final class BrivoMexStation implements SerialDevice {
	/** Frames received from the driver, each without change. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	/** The SL_RD_DATA values of slot n at n - 1 (address in 4 and 9, status 3, speed 5, DIRF 6). */
	private final List<int[]> slots = new ArrayList<>();
	private volatile byte[] event;
	/** False where the transport itself echoes (multicast: the sender gets its own datagram). */
	private boolean echo = true;
	private volatile Line last;

	/**
	 * Sends the given frame once, in front of the next answer; its last value is replaced by the
	 * checksum.
	 */
	public void sendBefore(int... frame) {
		event = frame(frame);
	}

	/** Sends the frame (last value replaced by the checksum) unasked, as an event, to the last line. */
	public void send(int... frame) throws IOException {
		last.send(frame(frame));
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		last = line;
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			int opcode = buf[pos] & 0xFF;
			if ((opcode & 0x80) == 0) {
				pos++; // not a frame start: skipped
				continue;
			}
			int len = (opcode & 0x60) == 0x60 ? (buf.length > pos + 1 ? buf[pos + 1] & 0x7F : 0) : 2 + ((opcode & 0x60) >> 4);
			if (len == 0 || buf.length < pos + len) {
				break;
			}
			byte[] frame = new byte[len];
			System.arraycopy(buf, pos, frame, 0, len);
			pos += len;
			frames.add(frame);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (echo) {
				out.write(frame); // the bus echo
			}
			byte[] before = event;
			if (before != null) {
				event = null;
				out.write(before);
			}
			byte[] answer = answer(frame);
			if (answer != null) {
				out.write(answer);
			}
			line.send(out.toByteArray());
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private byte[] answer(byte[] frame) {
		int opcode = frame[0] & 0xFF;
		switch (opcode) {
		case 0xBF: // LOCO_ADDR: the address's slot
		case 0xBE: // LOCO_XADR
			return frame(slotOf((frame[1] & 0x7F) << 7 | frame[2] & 0x7F));
		case 0xBB: // RQ_SL_DATA
			return frame(slot(frame[1]));
		case 0xBA: // MOVE_SLOTS (src, dst): onto itself the slot is in use; the destination slot
			if (frame[1] == frame[2]) {
				slot(frame[1])[3] |= 0x30;
			}
			return frame(slot(frame[2]));
		case 0xB5: // SLOT_STAT1, LOCO_SPD, LOCO_DIRF: the slot keeps the value
		case 0xA0:
		case 0xA1:
			slot(frame[1])[opcode == 0xB5 ? 3 : opcode == 0xA0 ? 5 : 6] = frame[2] & 0x7F;
			return null;
		case 0xBD: // SW_ACK
		case 0xBC: // SW_STATE
		case 0xED: // IMM_PACKET
		case 0xEF: // WR_SL_DATA
			return frame(0xB4, opcode & 0x7F, 0x7F, 0);
		default:
			return null;
		}
	}

	/** The address's slot; a new address takes the next one (status 0x03: free, 128 steps). */
	private int[] slotOf(int address) {
		for (int[] slot : slots) {
			if ((slot[9] << 7 | slot[4]) == address) {
				return slot;
			}
		}
		int[] slot = { 0xE7, 0x0E, slots.size() + 1, 0x03, address & 0x7F, 0, 0, 0, 0, address >> 7, 0, 0, 0, 0 };
		slots.add(slot);
		return slot;
	}

	/** The slot with the number; one not handed out is free, address 0. */
	private int[] slot(int number) {
		return number >= 1 && number <= slots.size() ? slots.get(number - 1)
				: new int[] { 0xE7, 0x0E, number & 0x7F, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/** The frame with its last byte set to the checksum. */
	private static byte[] frame(int... values) {
		byte[] frame = new byte[values.length];
		int x = 0xFF;
		for (int i = 0; i < values.length - 1; i++) {
			frame[i] = (byte) values[i];
			x ^= values[i] & 0xFF;
		}
		frame[values.length - 1] = (byte) x;
		return frame;
	}

	/**
	 * Serves one station per accepted connection on a loopback port (BRIVOMEX_TCP); getPort() is
	 * the port to configure, close() ends it.
	 */
	public static final class TcpServer extends TcpDeviceServer {
		public final BrivoMexStation station;

		public TcpServer() throws IOException {
			this(new BrivoMexStation());
		}

		private TcpServer(BrivoMexStation station) throws IOException {
			super(station, "BrivoMex stand-in");
			this.station = station;
		}
	}

	/**
	 * The station behind an LbServer-style text server on a loopback port (BRIVOMEX_SERVER): the
	 * driver writes "SEND xx xx ..." lines; each frame is answered, as the station does, with
	 * "RECEIVE xx xx ..." lines: the echo, then "SENT OK", then the station's answer.
	 */
	public static final class LineServer implements AutoCloseable {
		public final BrivoMexStation station = new BrivoMexStation();
		private final ServerSocket socket;
		private volatile boolean answering;

		public LineServer() throws IOException {
			socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(this::serve, "BrivoMex line server stand-in");
			thread.setDaemon(true);
			thread.start();
		}

		public int getPort() {
			return socket.getLocalPort();
		}

		private void serve() {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
					OutputStream out = client.getOutputStream();
					Line line = new Line() {
						@Override
						public void send(byte[] data) throws IOException {
							StringBuilder text = new StringBuilder();
							int pos = 0;
							while (pos < data.length) {
								int opcode = data[pos] & 0xFF;
								int len = (opcode & 0x60) == 0x60 ? data[pos + 1] & 0x7F : 2 + ((opcode & 0x60) >> 4);
								text.append("RECEIVE");
								for (int i = pos; i < pos + len; i++) {
									text.append(String.format(" %02X", data[i] & 0xFF));
								}
								text.append('\n');
								if (pos == 0 && answering) {
									text.append("SENT OK\n"); // after the echo of the sent frame
								}
								pos += len;
							}
							out.write(text.toString().getBytes("US-ASCII"));
							out.flush();
						}

						@Override
						public void hangUp() throws IOException {
							client.close();
						}
					};
					for (String request; (request = in.readLine()) != null;) {
						if (request.startsWith("SEND ")) {
							String[] hex = request.substring(5).trim().split("\\s+");
							byte[] frame = new byte[hex.length];
							for (int i = 0; i < hex.length; i++) {
								frame[i] = (byte) Integer.parseInt(hex[i], 16);
							}
							answering = true; // an event sent meanwhile gets no "SENT OK"
							try {
								station.received(frame, line);
							} finally {
								answering = false;
							}
						}
					}
				} catch (IOException e) {
					// connection or server closed
				}
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * The station as a member of a multicast group (BRIVOMEX_MC), bound to one network interface
	 * (the loopback interface in tests): frames from other members are handled, answers go to
	 * the group. The driver's own datagrams come back to it as the echo, so the station sends none.
	 */
	public static final class MulticastMember implements AutoCloseable {
		public final BrivoMexStation station = new BrivoMexStation();
		private final MulticastSocket socket;

		public MulticastMember(InetAddress group, int port, NetworkInterface nif) throws IOException {
			station.echo = false;
			socket = new MulticastSocket(port);
			socket.setNetworkInterface(nif);
			socket.joinGroup(new InetSocketAddress(group, port), nif);
			Line line = new Line() {
				@Override
				public void send(byte[] data) throws IOException {
					if (data.length > 0) {
						socket.send(new DatagramPacket(data, data.length, group, port));
					}
				}

				@Override
				public void hangUp() {
				}
			};
			Thread thread = new Thread(() -> {
				byte[] buf = new byte[256];
				while (!socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
						if (packet.getPort() != socket.getLocalPort()) { // not its own datagram
							station.received(Arrays.copyOf(buf, packet.getLength()), line);
						}
					} catch (IOException e) {
						// socket closed
					}
				}
			}, "BrivoMex multicast stand-in");
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
