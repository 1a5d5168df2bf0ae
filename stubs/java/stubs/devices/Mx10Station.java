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
 * Stand-in for a Zimo MX10 command station on its UDP port (loopback), for driver tests: each
 * datagram (payload length, 2 unused bytes, source group, address/type byte, command code word,
 * payload) is recorded; the ping of the network group is greeted (network group, address 0) and
 * every request or command is acknowledged (same group and address, type ACK, same code, eight
 * zero bytes of data).
 */
public final class Mx10Station implements AutoCloseable {
	public final List<byte[]> messages = new CopyOnWriteArrayList<>();
	private final DatagramSocket socket;

	public Mx10Station() throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "MX10 stand-in");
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
				byte[] m = Arrays.copyOf(packet.getData(), packet.getLength());
				if (m.length < 8) {
					continue;
				}
				messages.add(m);
				int source = m[4] & 0xff;
				int address = (m[5] & 0xff) >>> 2;
				int type = m[5] & 3;
				if (type == 2 || type == 3) {
					continue; // events and acknowledgements get no answer
				}
				if (source == 0x0A && address == 6) {
					send(packet.getSocketAddress(), 0x0A, 0, 2, m[6], m[7]);
				} else {
					send(packet.getSocketAddress(), source, address, 3, m[6], m[7]);
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void send(SocketAddress to, int source, int address, int type, byte codeLow, byte codeHigh) throws IOException {
		byte[] out = new byte[8 + 8];
		out[0] = 8;
		out[4] = (byte) source;
		out[5] = (byte) (address << 2 | type);
		out[6] = codeLow;
		out[7] = codeHigh;
		socket.send(new DatagramPacket(out, out.length, to));
	}

	@Override
	public void close() {
		socket.close();
	}
}
