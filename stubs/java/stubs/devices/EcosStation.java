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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an ESU ECoS / Central Station speaking the ESU text protocol (TCP) on a loopback
 * port, for driver tests: every command line "name(id,...)" is recorded and answered with
 * "&lt;REPLY name(id,...)&gt;", content lines where the driver reads one (a created object's id,
 * the locomotive list: id and address of each object created so far, the feedback module count 1,
 * module state 0) and "&lt;END 0 (OK)&gt;". {@link #event} sends an EVENT of a viewed object.
 * <p>
 * {@link #dsi2()} makes a DSI2 interface instead (one XML element a line): each request line is
 * recorded and answered with a Reply line: the version, one system (id 1) with the Control,
 * Switch, Power and Feedback function groups (feedback bus S88, addresses 1-16), an empty
 * feedback bus; other requests an empty Reply. {@link #dsi2Event} sends an Event of system 1.
 */
public final class EcosStation implements AutoCloseable {
	/** Id the stand-in gives the first created locomotive object; each further one gets the next. */
	public static final int CREATED_ID = 1000;

	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final ServerSocket socket;
	private volatile OutputStream out;
	private final boolean dsi2;
	private int nextId = CREATED_ID;
	/** The locomotive list's content lines ("id addr[n]"), one for each created object. */
	private final StringBuilder objects = new StringBuilder();

	public EcosStation() throws IOException {
		this(false);
	}

	private EcosStation(boolean dsi2) throws IOException {
		this.dsi2 = dsi2;
		// Takes a free loopback port, unlike the real station, which accepts its text protocol on
		// TCP port 15471, so the driver under test must be pointed at getPort().
		socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "ECoS stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** A DSI2 interface on a loopback port. */
	public static EcosStation dsi2() throws IOException {
		return new EcosStation(true);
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
					if (dsi2) {
						send(dsi2Reply(line) + "\n");
						continue;
					}
					StringBuilder reply = new StringBuilder("<REPLY ").append(line).append(">\r\n");
					if (line.startsWith("create(10,")) {
						Matcher addr = Pattern.compile("addr\\[(\\d+)\\]").matcher(line);
						objects.append(nextId).append(" addr[").append(addr.find() ? addr.group(1) : "0").append("]\r\n");
						reply.append("10 id[").append(nextId++).append("]\r\n");
					} else if (line.startsWith("queryObjects(10,")) {
						reply.append(objects);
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

	private static String dsi2Reply(String request) {
		if (request.startsWith("<Query") && request.contains("<Version")) {
			return "<Reply><Version>2.0</Version></Reply>";
		}
		if (request.startsWith("<Query") && request.contains("<System")) {
			String system = "<System Id=\"1\" Type=\"16\" Name=\"DSI2\" Port=\"lo\" Active=\"true\">"
					+ "<Version Text=\"2.0\"/><FunctionGroups><FunctionGroup Name=\"Control\"/>"
					+ "<FunctionGroup Name=\"Switch\"/><FunctionGroup Name=\"Power\"/><FunctionGroup Name=\"Feedback\">"
					+ "<FeedbackBus Bus=\"S88\" MinAddress=\"1\" MaxAddress=\"16\"/></FunctionGroup></FunctionGroups></System>";
			return "<Reply>" + (request.contains("<System System=") ? system : "<SystemList>" + system + "</SystemList>") + "</Reply>";
		}
		if (request.startsWith("<Query") && request.contains("<FeedbackBus")) {
			return "<Reply><FeedbackBus Bus=\"S88\"/></Reply>";
		}
		return "<Reply/>";
	}

	/** Sends a DSI2 Event of system 1 with the element (e.g. a Feedback). */
	public void dsi2Event(String element) throws IOException {
		send("<Event System=\"1\">" + element + "</Event>\n");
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
