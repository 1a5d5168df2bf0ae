package stubs.devices;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Lenz XpressNet LAN/USB interface (LENZ_IP, TCP 5550), for driver tests: a
 * loopback TCP server taking one connection. Frames from the driver are 0xFF 0xFE, the header
 * byte (low nibble = number of data bytes), the data and the XOR of header and data; each is
 * recorded as received. Every frame is answered with 0xFF 0xFE and the XpressNet reply set by
 * {@link #answerWith(int...)} (default "command accepted", 01 04 05), its checksum computed here;
 * the version requests are answered as the interface does: F0 with the interface version
 * (02 30 01), F1 01 with "alive" (F2 01 01), F1 02 with the interface protocol version (F2 02 10)
 * and 21 21 with the command station's version and type (63 21 36 00: 3.6, LZ 100).
 * {@link #feedback(int, int)} sends a feedback broadcast (0xFF 0xFD 0x42 address data checksum),
 * as the interface does when a feedback module input changes; a feedback request (0x42 address
 * nibble) is answered with the inputs last sent (0x42 address data). Locomotive information
 * requests, and the accessory request of a nibble holding a switched turnout, are answered from
 * what the command station behind it holds, kept from the drive, function and turnout frames as
 * {@link XpressNetLi} keeps them. Run on its own ({@link #main}) it
 * serves the given port, prints each frame and sends the feedback lines typed on standard input.
 */
public final class XpressNetLan implements AutoCloseable {
	private final ServerSocket server;
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	private volatile int[] answer = { 0x01, 0x04 };
	private volatile Socket client;
	/** The four inputs of each feedback address and nibble (index address * 2 + nibble). */
	private final int[] inputs = new int[256];
	/** The command station behind the interface, holding what the frames set. */
	private final XpressNetLi station = new XpressNetLi();

	public XpressNetLan() throws IOException {
		this(0);
	}

	public XpressNetLan(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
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

	/**
	 * Sends a feedback broadcast of one XpressNet feedback address (0-127: module byte) with its
	 * data byte (bit 4 = upper nibble, bits 0-3 = the four inputs; type bits 0x40 = feedback).
	 */
	public void feedback(int address, int data) throws IOException {
		Socket socket = client;
		if (socket == null) {
			throw new IOException("No client connected");
		}
		OutputStream out = socket.getOutputStream();
		synchronized (this) {
			inputs[(address & 0x7F) * 2 + ((data >> 4) & 1)] = data & 0x0F;
			out.write(new byte[] { (byte) 0xFF, (byte) 0xFD, 0x42, (byte) address, (byte) data,
					(byte) (0x42 ^ address ^ data) });
			out.flush();
		}
	}

	private void serve() {
		while (!server.isClosed()) {
			serveOne();
		}
	}

	private void serveOne() {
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
				byte[] sent = frame.toByteArray();
				frames.add(sent);
				synchronized (this) {
					int[] reply = answer;
					int[] held = station.held(Arrays.copyOfRange(sent, 2, sent.length));
					if (held != null) { // locomotive information or a switched turnout
						reply = held;
					} else if ((header & 0xFF) == 0x42) {
						int address = sent[3] & 0x7F;
						int nibble = sent[4] & 1;
						reply = new int[] { 0x42, address, 0x40 | nibble << 4 | inputs[address * 2 + nibble] };
					} else if ((header & 0xFF) == 0xF0) {
						reply = new int[] { 0x02, 0x30, 0x01 }; // interface version: hardware 3.0, software 1
					} else if ((header & 0xFF) == 0xF1) {
						// F1 01: alive (yes); F1 02: the interface protocol version (1.0)
						reply = new int[] { 0xF2, sent[3] & 0xFF, sent[3] == 0x01 ? 0x01 : 0x10 };
					} else if ((header & 0xFF) == 0x21 && (sent[3] & 0xFF) == 0x21) {
						reply = new int[] { 0x63, 0x21, 0x36, 0x00 }; // command station: version 3.6, LZ 100
					}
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

	/**
	 * Serves the port given (default 5550) until stopped, printing each frame received. Each line
	 * "address data" (hex XpressNet feedback bytes, e.g. "00 41" = inputs 1-4 of address 0 with
	 * input 1 on, "00 40" = all off) is sent as a feedback broadcast.
	 */
	public static void main(String[] args) throws Exception {
		XpressNetLan lan = new XpressNetLan(args.length > 0 ? Integer.parseInt(args[0]) : 5550);
		System.out.println("XpressNet LAN stand-in on 127.0.0.1:" + lan.getPort());
		Thread printer = new Thread(() -> {
			try {
				while (true) {
					StringBuilder text = new StringBuilder("received");
					for (byte b : lan.frames.take()) {
						text.append(String.format(" %02X", b & 0xFF));
					}
					System.out.println(text);
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}, "Frame printer");
		printer.setDaemon(true);
		printer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2) {
				try {
					lan.feedback(Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16));
				} catch (IOException | NumberFormatException e) {
					System.out.println(e.getMessage());
				}
			}
		}
		// Without standard input (started in the background) it serves until it is killed.
		Thread.currentThread().join();
	}
}
