package stubs.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Games on Track position server (TCP, text lines) on a loopback port, for
 * driver tests: {@link #report} writes report lines, each ending in CR LF, to the connected
 * client (the driver discards what arrives before it starts reading).
 */
public final class GotServer implements AutoCloseable {
	private final ServerSocket socket;
	private volatile Socket client;

	public GotServer() throws IOException {
		socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "GOT stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try {
				client = socket.accept();
			} catch (IOException e) {
				// server closed
			}
		}
	}

	/** Sends the lines to the client that connected last (waiting up to 2 s for one). */
	public void report(String... lines) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + 2000;
		while (client == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		OutputStream out = client.getOutputStream();
		for (String line : lines) {
			out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		socket.close();
		if (client != null) {
			client.close();
		}
	}
}
