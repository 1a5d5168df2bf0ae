package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a SPROG DCC adapter behind the network serial server, for driver tests. Commands
 * are text lines ending in CR; each is recorded and answered as the adapter does, followed by the
 * "P> " prompt: "?" gives the version line, "+", "-", "O hh hh..." (send packet) and "C n v"
 * (write CV) give "OK", "C n" (read CV) gives "= hXX" with the value last written (0 if none);
 * the mode command "M h..." is recorded only.
 */
public final class SprogAdapter implements SerialDevice {
	public static final String VERSION = "SPROG II Ver 2.5";
	/** Command lines received, without the CR. */
	public final List<String> lines = new CopyOnWriteArrayList<>();
	/** The baud rate the driver configured. */
	public volatile int baudRate;
	private final Map<Integer, Integer> cvs = new ConcurrentHashMap<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	@Override
	public void configured(int baudRate, int dataBits, int stopBits, int parity, int flowControl) {
		this.baudRate = baudRate;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		for (byte b : data) {
			if (b != '\r') {
				pending.write(b);
				continue;
			}
			String command = new String(pending.toByteArray(), StandardCharsets.US_ASCII).trim();
			pending.reset();
			lines.add(command);
			if (!command.startsWith("M ")) { // the mode command is not answered (the driver reads no reply)
				line.send((answer(command) + "\r\nP> ").getBytes(StandardCharsets.US_ASCII));
			}
		}
	}

	private String answer(String command) {
		if (command.equals("?")) {
			return VERSION;
		}
		if (command.startsWith("C ")) {
			String[] parts = command.split(" ");
			int cv = Integer.parseInt(parts[1]);
			if (parts.length > 2) {
				cvs.put(cv, Integer.parseInt(parts[2]));
				return "OK";
			}
			return String.format("= h%02X", cvs.getOrDefault(cv, 0));
		}
		return "OK";
	}
}
