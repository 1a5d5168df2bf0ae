package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Marklin Central Station 2 on its CAN-over-TCP port (13-byte frames: command and
 * response bit in bytes 0-1, hash, length, 8 data bytes) on a loopback port, for driver tests:
 * every frame is recorded and answered as the station does, with the same frame and the response
 * bit set. {@link #sendFeedback} reports an S88 contact (FEEDBACK_EVENT 0x11). The same frames
 * behind the network serial server (CDB_CC, a CAN bus interface speaking them on a serial line):
 * as a {@link SerialDevice}, answering on the line of the last frame.
 */
public final class Cs2Station implements AutoCloseable, SerialDevice {
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();
	private final ServerSocket socket;
	private volatile OutputStream out;
	private volatile Line line;
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public Cs2Station() throws IOException {
		// Takes a free loopback port, unlike the real station, which takes CAN frames over TCP on
		// port 15731, so the driver under test must be pointed at getPort().
		socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "CS2 stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				out = client.getOutputStream();
				InputStream in = client.getInputStream();
				byte[] frame = new byte[13];
				while (readFully(in, frame)) {
					frames.add(frame.clone());
					byte[] reply = frame.clone();
					reply[1] |= 1;
					send(reply);
				}
			} catch (IOException e) {
				// client gone or server closed
			}
		}
	}

	private static boolean readFully(InputStream in, byte[] frame) throws IOException {
		for (int pos = 0; pos < frame.length;) {
			int n = in.read(frame, pos, frame.length - pos);
			if (n < 0) {
				return false;
			}
			pos += n;
		}
		return true;
	}

	@Override
	public synchronized void received(byte[] data, Line from) throws IOException {
		line = from;
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		for (; pos + 13 <= buf.length; pos += 13) {
			byte[] frame = Arrays.copyOfRange(buf, pos, pos + 13);
			frames.add(frame);
			byte[] reply = frame.clone();
			reply[1] |= 1;
			send(reply);
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private synchronized void send(byte[] frame) throws IOException {
		if (line != null) {
			line.send(frame);
			return;
		}
		out.write(frame);
		out.flush();
	}

	/** Reports the contact (counted from 1) as occupied or free. */
	public void sendFeedback(int contact, boolean occupied) throws IOException {
		byte[] f = new byte[13];
		f[1] = 0x11 << 1 | 1;
		f[4] = 8;
		f[7] = (byte) (contact >> 8);
		f[8] = (byte) contact;
		f[9] = (byte) (occupied ? 0 : 1);
		f[10] = (byte) (occupied ? 1 : 0);
		send(f);
	}

	/** The first recorded request of the command (0x00..0xFF), waiting up to 3 s; null if none. */
	public byte[] await(int command) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (byte[] f : frames) {
				if (((f[0] & 1) << 7 | (f[1] & 0xff) >>> 1) == command) {
					return f;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	public static String dump(List<byte[]> frames) {
		StringBuilder sb = new StringBuilder();
		for (byte[] f : frames) {
			sb.append(Arrays.toString(f)).append('\n');
		}
		return sb.toString();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
