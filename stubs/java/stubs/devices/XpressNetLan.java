package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Lenz XpressNet LAN/USB interface (LENZ_IP, TCP 5550), for driver tests: a
 * loopback TCP server taking one connection. Frames from the driver are 0xFF 0xFE, the header
 * byte (low nibble = number of data bytes), the data and the XOR of header and data; each is
 * recorded as received. Every frame is answered with 0xFF 0xFE and the XpressNet reply set by
 * {@link #answerWith(int...)} (default "command accepted", 01 04 05), its checksum computed here.
 */
public final class XpressNetLan implements AutoCloseable {
	private final ServerSocket server;
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	private volatile int[] answer = { 0x01, 0x04 };
	private volatile Socket client;

	public XpressNetLan() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "XpressNet LAN stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Header and data bytes of the reply to each following frame (the checksum is added). */
	public void answerWith(int... reply) {
		answer = reply.clone();
	}

	/** The next frame the driver sent, prefix and checksum included, or null after the timeout. */
	public byte[] nextFrame(long timeoutMillis) throws InterruptedException {
		return frames.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	private void serve() {
		try (Socket socket = server.accept()) {
			client = socket;
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while (true) {
				int b = in.read();
				if (b < 0) {
					return;
				}
				if (b != 0xFF) {
					continue;
				}
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				frame.write(b);
				frame.write(in.read()); // 0xFE
				int header = in.read();
				frame.write(header);
				for (int i = 0; i <= (header & 0x0F); i++) {
					frame.write(in.read()); // data bytes and checksum
				}
				frames.add(frame.toByteArray());
				int[] reply = answer;
				out.write(0xFF);
				out.write(0xFE);
				int xor = 0;
				for (int r : reply) {
					out.write(r);
					xor ^= r;
				}
				out.write(xor);
				out.flush();
			}
		} catch (IOException e) {
			// connection closed by the test
		}
	}

	@Override
	public void close() throws IOException {
		Socket socket = client;
		if (socket != null) {
			socket.close();
		}
		server.close();
	}
}
