package stubs.serial;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Stand-in for the network serial-port server that
 * nl.gallafen.communication.serial.network.NetworkProvider talks to (not in the tree): serves
 * named ports on a TCP port (7127 by default) of the loopback address and connects each opened
 * port to a fresh {@link SerialDevice} from the factory registered under its name.
 * Frames: 4-byte big-endian length, then command, channel index and payload. Commands: PORTS 1,
 * OPEN 2, CONNECT 3, DATA 6, FLUSH 7, CLOSE 8, INFO 10. Strings are UTF-8 and 0-terminated.
 * Replies to OPEN and CONNECT carry a result byte (0 = success) and, on failure, a message.
 */
public final class SerialServer implements Closeable {
	public static final int DEFAULT_PORT = 7127;

	private static final int PORTS = 1, OPEN = 2, CONNECT = 3, DATA = 6, FLUSH = 7, CLOSE = 8, INFO = 10;
	private static final Logger logger = Logger.getLogger(SerialServer.class.getName());

	private final ServerSocket server;
	private final Map<String, Supplier<SerialDevice>> devices = new ConcurrentHashMap<>();
	private final Map<Socket, Boolean> clients = new ConcurrentHashMap<>();
	private final Thread accept;

	public SerialServer() throws IOException {
		this(DEFAULT_PORT);
	}

	public SerialServer(int port) throws IOException {
		server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		accept = new Thread(this::acceptLoop, "Serial server accept");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Serves a port of this name; every OPEN of it gets a new device from factory.
	 */
	public SerialServer addDevice(String name, Supplier<SerialDevice> factory) {
		devices.put(name, factory);
		return this;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
		try {
			accept.join(5000); // the port is free only once the accepting thread has left accept()
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Socket socket : clients.keySet()) {
			socket.close();
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				clients.put(socket, Boolean.TRUE);
				Thread client = new Thread(() -> new Client(socket).run(), "Serial server client");
				client.setDaemon(true);
				client.start();
			} catch (IOException e) {
				if (!server.isClosed()) logger.warning(e.toString());
			}
		}
	}

	/**
	 * One connected client with up to 256 open ports, keyed by the client's channel index.
	 */
	private final class Client {
		private final Socket socket;
		private final DataOutputStream out;
		private final Map<Integer, SerialDevice> open = new ConcurrentHashMap<>();

		Client(Socket socket) {
			this.socket = socket;
			DataOutputStream stream = null;
			try {
				stream = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				logger.warning(e.toString());
			}
			this.out = stream;
		}

		void run() {
			try (InputStream input = socket.getInputStream()) {
				DataInputStream in = new DataInputStream(input);
				while (true) {
					byte[] frame = new byte[in.readInt()];
					in.readFully(frame);
					if (frame.length >= 2) handle(frame[0] & 0xFF, frame[1] & 0xFF, Arrays.copyOfRange(frame, 2, frame.length));
				}
			} catch (EOFException e) {
				// client went away
			} catch (IOException e) {
				if (!socket.isClosed()) logger.warning(e.toString());
			} finally {
				for (SerialDevice device : open.values()) device.closed();
				open.clear();
				clients.remove(socket);
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		private void handle(int command, int index, byte[] payload) throws IOException {
			switch (command) {
			case INFO:
				break;
			case PORTS:
				sendPorts();
				break;
			case OPEN: {
				int end = indexOfZero(payload, 0);
				String name = new String(payload, 0, end, StandardCharsets.UTF_8);
				Supplier<SerialDevice> factory = devices.get(name);
				if (factory == null) {
					reply(OPEN, index, "Port '" + name + "' not found");
				} else if (open.containsKey(index)) {
					reply(OPEN, index, "Channel " + index + " in use");
				} else {
					open.put(index, factory.get());
					reply(OPEN, index, null);
				}
				break;
			}
			case CONNECT: {
				SerialDevice device = open.get(index);
				if (device == null || payload.length < 6) {
					reply(CONNECT, index, "Channel " + index + " not open");
				} else {
					int rate = ((payload[0] & 0xFF) << 8 | (payload[1] & 0xFF)) * 100;
					device.configured(rate, payload[2], payload[3], payload[4], payload[5] & 0xFF);
					reply(CONNECT, index, null);
				}
				break;
			}
			case DATA:
			case FLUSH: {
				SerialDevice device = open.get(index);
				if (device != null && payload.length > 0) device.received(payload, line(index));
				break;
			}
			case CLOSE: {
				SerialDevice device = open.remove(index);
				if (device != null) device.closed();
				break;
			}
			default:
				logger.warning("Unknown command " + command);
			}
		}

		private SerialDevice.Line line(int index) {
			return new SerialDevice.Line() {
				@Override
				public void send(byte[] data) throws IOException {
					if (open.containsKey(index)) write(DATA, index, data);
				}

				@Override
				public void hangUp() throws IOException {
					SerialDevice device = open.remove(index);
					if (device != null) {
						device.closed();
						write(CLOSE, index, new byte[0]);
					}
				}
			};
		}

		/**
		 * Count, then per port: type (0 = RS232), name, description, serial number, address.
		 */
		private void sendPorts() throws IOException {
			ByteArrayOutputStream list = new ByteArrayOutputStream();
			String[] names = devices.keySet().stream().sorted().toArray(String[]::new);
			list.write(names.length);
			for (String name : names) {
				list.write(0);
				for (String text : new String[] {name, "Serial stand-in " + name, "", "127.0.0.1"}) {
					list.write(text.getBytes(StandardCharsets.UTF_8));
					list.write(0);
				}
			}
			write(PORTS, 0, list.toByteArray());
		}

		private void reply(int command, int index, String error) throws IOException {
			if (error == null) {
				write(command, index, new byte[] {0});
			} else {
				byte[] text = error.getBytes(StandardCharsets.UTF_8);
				byte[] payload = Arrays.copyOf(new byte[] {1}, text.length + 2);
				System.arraycopy(text, 0, payload, 1, text.length);
				write(command, index, payload);
			}
		}

		private void write(int command, int index, byte[] payload) throws IOException {
			synchronized (out) {
				out.writeInt(payload.length + 2);
				out.write(command);
				out.write(index);
				out.write(payload);
				out.flush();
			}
		}
	}

	private static int indexOfZero(byte[] data, int from) {
		for (int i = from; i < data.length; i++) {
			if (data[i] == 0) return i;
		}
		return data.length;
	}
}
