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
 * entry count, then per entry address and 16-bit value (big endian), CR; "w..." with "OK". Every
 * request line is recorded (without CR).
 */
public final class CanPcInterface implements SerialDevice {
	public static final String VERSION = "v1.05";
	/** Request lines received, without the CR. */
	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile int[] inputs = new int[0];

	/** The input entries reported from now on: address, value pairs. */
	public void setInputs(int... addressValuePairs) {
		inputs = addressValuePairs;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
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
				line.send(answer);
			} else if (request.startsWith("w")) {
				line.send("OK\r".getBytes(StandardCharsets.ISO_8859_1));
			}
		}
	}
}
