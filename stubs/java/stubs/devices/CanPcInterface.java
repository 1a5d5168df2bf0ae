package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for the CAN digital Bahn PC interface (CDB_PC 9600 baud, CDB_CC) behind the network
 * serial server, for driver tests. Requests are text ending in CR, the first character naming
 * the request. "v" is answered with "v" and the version text, "i" with the input report: 'i',
 * entry count, then per entry address and 16-bit value (big endian), CR; "s" with 's', the module
 * count (1) and CR; "w..." with "OK". Every request line is recorded (without CR).
 * {@link #sendInputs()} sends the input report unasked, as the interface does on a change.
 */
public final class CanPcInterface implements SerialDevice {
	public static final String VERSION = "v1.05";
	/** Request lines received, without the CR. */
	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile int[] inputs = new int[0];
	private volatile Line last;

	/** The input entries reported from now on: address, value pairs. */
	public void setInputs(int... addressValuePairs) {
		inputs = addressValuePairs;
	}

	/** Sends the input report unasked to the line of the last request. */
	public void sendInputs() throws IOException {
		last.send(report());
	}

	private byte[] report() {
		int[] in = inputs;
		int count = in.length / 2;
		byte[] answer = new byte[3 + count * 3];
		answer[0] = 'i';
		answer[1] = (byte) count;
		for (int i = 0; i < count; i++) {
			answer[2 + i * 3] = (byte) in[2 * i];
			answer[3 + i * 3] = (byte) (in[2 * i + 1] >> 8);
			answer[4 + i * 3] = (byte) in[2 * i + 1];
		}
		answer[answer.length - 1] = '\r';
		return answer;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		last = line;
		for (byte b : data) {
			if (b != '\r') {
				pending.write(b);
				continue;
			}
			String request = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1);
			pending.reset();
			lines.add(request);
			if (request.startsWith("v")) {
				line.send((VERSION + "\r").getBytes(StandardCharsets.ISO_8859_1));
			} else if (request.startsWith("i")) {
				line.send(report());
			} else if (request.startsWith("s")) {
				line.send(new byte[] { 's', 1, '\r' });
			} else if (request.startsWith("w")) {
				line.send("OK\r".getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}
}
