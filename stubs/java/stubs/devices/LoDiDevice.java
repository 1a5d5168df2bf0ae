package stubs.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a LoDi device (Rektor, S88-Commander, Shift-Commander) on a UDP port of 127.0.0.1,
 * for driver tests. A datagram is one packet: type (0x20 request, 0x21 ACK, 0x22 event, 0x23 busy,
 * 0x2F NACK), command, sequence, data. Every request is recorded and answered with an ACK of the
 * same command and sequence; an event set with {@link #eventBefore} goes out once in front of the
 * next ACK.
 */
public final class LoDiDevice implements AutoCloseable {
	/** Requests received, as sent. */
	public final List<byte[]> requests = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;
	private volatile byte[] event;

	public LoDiDevice() throws IOException {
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
				byte[] e = event;
				if (e != null) {
					event = null;
					socket.send(new DatagramPacket(e, e.length, in.getSocketAddress()));
				}
				byte[] ack = { 0x21, request[1], request[2] };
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
