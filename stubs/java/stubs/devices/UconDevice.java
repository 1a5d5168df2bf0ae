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
 * Stand-in for a μCon device (uCon-Manager, uCon-S88-Master) on a UDP port of 127.0.0.1, for
 * driver tests. A datagram is one message: command code, data. Every message is recorded and
 * answered with an ACK (0x21, the command, payload): INFO with the device kind given (Manager 3,
 * S88-Master 6) and version 2.0.0; the S88 master configuration (three module counts), the
 * feedbacks and the booster status lists empty; other commands without payload.
 * {@link #feedback} sends an S88 feedback event to the last requester.
 */
public final class UconDevice implements AutoCloseable {
	/** Messages received, as sent. */
	public final List<byte[]> requests = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private final int kind;
	private volatile SocketAddress last;

	public UconDevice(int kind) throws IOException {
		this.kind = kind;
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "uCon stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private byte[] payload(int command) {
		switch (command) {
		case 0x0F: // INFO: device kind, version
			return new byte[] { (byte) kind, 2, 0, 0 };
		case 0x32: // GET_CONFIG_MASTER: modules on the three lines
			return new byte[] { 0, 0, 0 };
		case 0x30: // GET_FEEDBACKS: record count
		case 0x91: // BOOSTER_STATUS: module count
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
				if (request.length == 0) {
					continue;
				}
				requests.add(request);
				last = in.getSocketAddress();
				byte[] payload = payload(request[0] & 0xFF);
				byte[] ack = Arrays.copyOf(new byte[] { 0x21, request[0] }, 2 + payload.length);
				System.arraycopy(payload, 0, ack, 2, payload.length);
				socket.send(new DatagramPacket(ack, ack.length, last));
			} catch (IOException ex) {
				// socket closed
			}
		}
	}

	/** Sends an S88 feedback event (EVENT_FEEDBACKS, one record) of the module's port (1-16). */
	public void feedback(int module, int port, int state) throws IOException {
		byte[] event = { 0x31, 1, (byte) module, (byte) port, (byte) state };
		socket.send(new DatagramPacket(event, event.length, last));
	}

	/** The first recorded message with the command, waiting up to 3 s; null if none came. */
	public byte[] await(int command) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (byte[] r : requests) {
				if ((r[0] & 0xFF) == command) {
					return r;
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
