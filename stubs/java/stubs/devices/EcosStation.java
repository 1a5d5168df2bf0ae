package stubs.devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an ESU ECoS / Central Station speaking the ESU text protocol (TCP) on a loopback
 * port, for driver tests: every command line "name(id,...)" is recorded and answered with
 * "&lt;REPLY name(id,...)&gt;", content lines where the driver reads one (a created object's id,
 * the feedback module count 1, module state 0) and "&lt;END 0 (OK)&gt;". {@link #event} sends an
 * EVENT of a viewed object.
 */
public final class EcosStation implements AutoCloseable {
	/** Id the stand-in gives a created locomotive object. */
	public static final int CREATED_ID = 1000;

	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final ServerSocket socket;
	private volatile OutputStream out;

	public EcosStation() throws IOException {
		socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "ECoS stand-in");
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
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = in.readLine()) != null;) {
					lines.add(line);
					StringBuilder reply = new StringBuilder("<REPLY ").append(line).append(">\r\n");
					if (line.startsWith("create(10,")) {
						reply.append("10 id[").append(CREATED_ID).append("]\r\n");
					} else if (line.startsWith("get(26,")) {
						reply.append("26 size[1]\r\n");
					} else if (line.startsWith("get(100,")) {
						reply.append("100 state[0]\r\n");
					}
					send(reply.append("<END 0 (OK)>\r\n").toString());
				}
			} catch (IOException e) {
				// client gone or server closed
			}
		}
	}

	private synchronized void send(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Sends an EVENT of the object with the given content line (e.g. "100 state[0x4]"). */
	public void event(int id, String line) throws IOException {
		send("<EVENT " + id + ">\r\n" + line + "\r\n<END 0 (OK)>\r\n");
	}

	/** The first recorded line starting with the prefix, waiting up to 3 s; null if none came. */
	public String await(String prefix) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (String line : lines) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
