package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for an HSI-88 feedback interface behind the network serial server, for driver tests:
 * records each CR-ended command ('v', 's' with three module counts, 'm', 't') and answers as the
 * device does: the version text, the module count, a report of all modules (the inputs last
 * reported by {@link #report}, free until then). {@link #report} sends a change message ('i').
 */
public final class Hsi88Interface implements SerialDevice {
	public final List<String> commands = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile Line line;
	private int modules;
	/** The 16 inputs of each module, as last reported. */
	private final int[] inputs = new int[256];

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		this.line = line;
		for (byte b : data) {
			if (b != '\r') {
				pending.write(b);
				continue;
			}
			byte[] cmd = pending.toByteArray();
			pending.reset();
			if (cmd.length == 0) {
				continue;
			}
			commands.add(Character.toString((char) cmd[0]));
			switch (cmd[0]) {
			case 'v':
				// The version text is always the same here, whereas a real HSI-88 reports the
				// version of its own firmware.
				line.send("Ver. 0.62 / 05.12.03 / HSI-88\r".getBytes());
				break;
			case 's':
				modules = cmd.length >= 4 ? (cmd[1] & 0xff) + (cmd[2] & 0xff) + (cmd[3] & 0xff) : 0;
				line.send(new byte[] { 's', (byte) modules, '\r' });
				break;
			case 'm': {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write('m');
				out.write(modules);
				for (int i = 1; i <= modules; i++) {
					out.write(i);
					out.write(inputs[i] >> 8);
					out.write(inputs[i]);
				}
				out.write('\r');
				line.send(out.toByteArray());
				break;
			}
			case 't':
				line.send(new byte[] { 't', 0, '\r' });
				break;
			default:
			}
		}
	}

	/** Reports a change of the module's 16 inputs (input 1 in bit 0). */
	public void report(int module, int inputs) throws IOException {
		this.inputs[module & 0xff] = inputs;
		line.send(new byte[] { 'i', 1, (byte) module, (byte) (inputs >> 8), (byte) inputs, '\r' });
	}

	/** Waits up to 3 s for the command letter; true when it came. */
	public boolean await(String command) throws InterruptedException {
		for (int i = 0; i < 60 && !commands.contains(command); i++) {
			Thread.sleep(50);
		}
		return commands.contains(command);
	}
}
