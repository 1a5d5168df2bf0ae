package stubs.serial;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in plumbing for a network command station: serves one {@link SerialDevice} on a free
 * loopback TCP port, one client at a time, the bytes of the connection taking the place of the
 * serial line.
 */
public class TcpDeviceServer implements AutoCloseable {
	private final SerialDevice device;
	private final ServerSocket socket;

	public TcpDeviceServer(SerialDevice device, String name) throws IOException {
		this.device = device;
		socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, name);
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
				SerialDevice.Line line = new SerialDevice.Line() {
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
					device.received(chunk, line);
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
