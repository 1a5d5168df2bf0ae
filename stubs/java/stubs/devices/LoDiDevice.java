package stubs.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a LoDi device (Rektor, S88-Commander, Shift-Commander) on a UDP port of 127.0.0.1,
 * for driver tests. A datagram is one packet: type (0x20 request, 0x21 ACK, 0x22 event, 0x23 busy,
 * 0x2F NACK), command, sequence, data. Every request is recorded and answered with an ACK of the
 * same command and sequence; an event set with {@link #eventBefore} goes out once in front of the
 * next ACK. Made with a LoDi device type code (Rektor 3, Shift-Commander 9, S88-Commander 10),
 * it answers what a driver reads at start: INFO with that type and version 1.0.0, and the
 * GET_ lists (accessories, handlers, operator modules, S88 modules, S88 config, feedbacks) as
 * empty; the Rektor has one booster module (position 1, no name), whose BOOSTER_DIAGNOSTICS
 * record reads voltage byte 96, currents 51 and 102 (0.5 A and 1.0 A) and 30 degrees;
 * {@link #send} sends an event unasked to the last requester.
 */
public final class LoDiDevice implements AutoCloseable {
	/** Requests received, as sent. */
	public final List<byte[]> requests = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private volatile byte[] event;
	private final int deviceType;
	private volatile SocketAddress last;

	public LoDiDevice() throws IOException {
		this(-1);
	}

	public LoDiDevice(int deviceType) throws IOException {
		this.deviceType = deviceType;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "LoDi stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Sends an event packet (type 0x22) with the given command and data before the next answer. */
	public void eventBefore(int command, int... data) {
		byte[] packet = new byte[3 + data.length];
		packet[0] = 0x22;
		packet[1] = (byte) command;
		for (int i = 0; i < data.length; i++) {
			packet[3 + i] = (byte) data[i];
		}
		event = packet;
	}

	/** Sends an event packet (type 0x22) with the command, the address byte and data to the last requester. */
	public void send(int command, int address, int... data) throws IOException {
		byte[] packet = new byte[3 + data.length];
		packet[0] = 0x22;
		packet[1] = (byte) command;
		packet[2] = (byte) address;
		for (int i = 0; i < data.length; i++) {
			packet[3 + i] = (byte) data[i];
		}
		socket.send(new DatagramPacket(packet, packet.length, last));
	}

	/** The first recorded request with the command, waiting up to 3 s; null if none came. */
	public byte[] await(int command) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (byte[] r : requests) {
				if ((r[1] & 0xFF) == command) {
					return r;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** The payload the device answers a request with. */
	private byte[] payload(int command) {
		if (deviceType < 0) {
			return new byte[0];
		}
		if (deviceType == 3) {
			switch (command) {
			case 0xA0: // GET_MODULES: count, a type code per position (position 1: LoDi-Booster)
				return new byte[] { 2, 0, 3 };
			case 0xA3: // GET_MODULE_NAME: length-prefixed text
				return new byte[] { 0 };
			case 0x92: // BOOSTER_DIAGNOSTICS: count, then module, voltage, current A, current B, temperature
				return new byte[] { 1, 1, 96, 51, 102, 30 };
			default:
				break;
			}
		}
		switch (command) {
		case 0x0F: // INFO: device type, version
			return new byte[] { (byte) deviceType, 1, 0, 0 };
		case 0x66: // GET_ACCESSORIES: table version, count
		case 0x35: // GET_CONFIG_S88: modules on line 1 and 2
			return new byte[] { 1, 0 };
		case 0x61: // GET_HANDLER_LIST: count
		case 0x63: // GET_DEVICES: byte count
		case 0xA0: // GET_MODULES: twice the module count
		case 0x30: // GET_FEEDBACKS: record count
			return new byte[] { 0 };
		default:
			return new byte[0];
		}
	}

	private void serve() {
		byte[] buf = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				byte[] request = Arrays.copyOf(buf, in.getLength());
				if (request.length < 3 || request[0] != 0x20) {
					continue;
				}
				requests.add(request);
				last = in.getSocketAddress();
				byte[] e = event;
				if (e != null) {
					event = null;
					socket.send(new DatagramPacket(e, e.length, in.getSocketAddress()));
				}
				byte[] payload = payload(request[1] & 0xFF);
				byte[] ack = Arrays.copyOf(new byte[] { 0x21, request[1], request[2] }, 3 + payload.length);
				System.arraycopy(payload, 0, ack, 3, payload.length);
				socket.send(new DatagramPacket(ack, ack.length, in.getSocketAddress()));
			} catch (IOException ex) {
				// socket closed
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
