package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for an RMX central unit (the "servant"), for driver tests: over the network serial
 * server (RMX: frames [125, length, type, data..., XOR of all bytes before]) or on a loopback TCP
 * port (RMX_NET, see {@link TcpServer}: frames [124, length, type, data...] without checksum);
 * length counts the whole frame. Every frame is recorded as received. A locomotive speed request
 * (type 36) is answered with the same message (the unit reports the new state), any other type
 * except ACK (0) and NACK (1) with an ACK.
 */
public final class RmxServant implements SerialDevice {
	/** Frames received, each as sent by the driver. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final int address;
	private final boolean checksum;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/** The serial unit: address 125, with checksum. */
	public RmxServant() {
		this(125, true);
	}

	private RmxServant(int address, boolean checksum) {
		this.address = address;
		this.checksum = checksum;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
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
			if (type == 36) {
				byte[] message = new byte[len - 2 - (checksum ? 1 : 0)];
				System.arraycopy(frame, 2, message, 0, message.length);
				line.send(frame(message));
			} else if (type > 1) {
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
	public static final class TcpServer implements AutoCloseable {
		public final RmxServant servant = new RmxServant(124, false);
		private final ServerSocket socket;

		public TcpServer() throws IOException {
			socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Thread thread = new Thread(this::serve, "RMX stand-in");
			thread.setDaemon(true);
			thread.start();
		}

		public int getPort() {
			return socket.getLocalPort();
		}

		private void serve() {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					InputStream in = client.getInputStream();
					OutputStream out = client.getOutputStream();
					Line line = new Line() {
						@Override
						public void send(byte[] data) throws IOException {
							out.write(data);
							out.flush();
						}

						@Override
						public void hangUp() throws IOException {
							client.close();
						}
					};
					byte[] buf = new byte[256];
					for (int n; (n = in.read(buf)) > 0;) {
						byte[] chunk = new byte[n];
						System.arraycopy(buf, 0, chunk, 0, n);
						servant.received(chunk, line);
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
}
