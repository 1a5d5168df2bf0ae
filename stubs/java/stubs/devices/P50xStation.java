package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for an Uhlenbrock Intellibox (and the other P50X command stations) in P50X-only mode
 * behind the network serial server, for driver tests: each binary command with its parameters is
 * recorded and answered with status OK (0x00) and the bytes the command returns: NOP, version
 * (one block), sensor words (as last reported by {@link #reportSensor}, 0 until then), event flags
 * (sensor events after a {@link #reportSensor} call), sensor events, locomotive and turnout
 * status. It keeps each locomotive's speed and flags (32 forward, 16 light) from its last LOK and
 * F1-F8 from its last FUNC (all 0 until then), which LOKSTS and FUNCSTS return, and each
 * turnout's color from its last TRNT, which TRNTSTS returns (4 green, 0 red). Commands it does not
 * know get only the status.
 */
public final class P50xStation implements SerialDevice {
	/** Parameter bytes after each command code. */
	private static int parameters(int code) {
		switch (code) {
		case 0x80: return 4; // LOK addr(2) speed flags
		case 0x88: return 3; // FUNC addr(2) functions
		case 0x90: return 2; // TRNT
		case 0x94: return 2; // TRNTSTS
		case 0x84: return 2; // LOKSTS
		case 0x86: return 4; // LOKCFGSET addr(2) command value
		case 0x8C: return 2; // FUNCSTS addr(2)
		case 0x98: return 1; // SENSOR module
		case 0x9C: return 1; // S88PGET
		case 0x9D: return 2; // S88PSET
		case 0xA3: return 3; // SOSET number(2) value
		case 0xA4: return 2; // SOGET number(2)
		default: return 0;
		}
	}

	public final List<byte[]> commands = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int sensorModule;
	private int sensorBits;
	/** The word last reported for each sensor module. */
	private final int[] sensorWords = new int[256];
	/** By address: speed, flags and F1-F8 of each locomotive. */
	private final Map<Integer, int[]> locos = new HashMap<>();
	/** By address: the TRNTSTS byte of each turnout. */
	private final Map<Integer, Integer> turnouts = new HashMap<>();

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		for (byte b : data) {
			pending.write(b);
			byte[] cmd = pending.toByteArray();
			int code = cmd[0] & 0xff;
			if (cmd.length < 1 + parameters(code)) {
				continue;
			}
			pending.reset();
			commands.add(cmd);
			line.send(answer(code, cmd));
		}
	}

	private byte[] answer(int code, byte[] cmd) {
		int address = cmd.length > 2 ? (cmd[1] & 0xff) | (cmd[2] & 0xff) << 8 : 0;
		// LOK, LOKSTS, FUNC, FUNCSTS: the locomotive's state
		int[] loco = (code & 0xF3) == 0x80 ? locos.computeIfAbsent(address, a -> new int[3]) : null;
		switch (code) {
		case 0x80: // LOK: speed, flags
			loco[0] = cmd[3] & 0xff;
			loco[1] = cmd[4] & 0x30;
			return new byte[] { 0 };
		case 0x88: // FUNC: F1-F8
			loco[2] = cmd[3] & 0xff;
			return new byte[] { 0 };
		case 0x90: // TRNT: address in bits 0-10, bit 15 green
			turnouts.put(address & 0x7FF, (address & 0x8000) != 0 ? 4 : 0);
			return new byte[] { 0 };
		case 0xA0: // VER: one block, then the end
			// The version block is always the same few letters here, whereas a real P50X command
			// station reports its own version text.
			return new byte[] { 4, 'I', 'B', '2', '0', 0 };
		case 0x98: { // SENSOR: status and the module's word
			int word = sensorWords[cmd[1] & 0xff];
			return new byte[] { 0, (byte) (word >> 8), (byte) word };
		}
		case 0xC8: // EVENT: flags, no status; 4 = sensor events
			return new byte[] { (byte) (sensorModule != 0 ? 4 : 0) };
		case 0xCB: { // EVTSEN: module, word (bit-reversed, input 1 first), end
			int module = sensorModule;
			sensorModule = 0;
			return module == 0 ? new byte[] { 0 }
					: new byte[] { (byte) module, (byte) (sensorBits >> 8), (byte) sensorBits, 0 };
		}
		case 0x84: // LOKSTS: status, speed, flags, 0
			return new byte[] { 0, (byte) loco[0], (byte) loco[1], 0 };
		case 0x8C: // FUNCSTS: status and the functions byte
			return new byte[] { 0, (byte) loco[2] };
		case 0x94: // TRNTSTS
			return new byte[] { 0, (byte) (int) turnouts.getOrDefault(address, 0) };
		case 0x9C: // S88PGET
		case 0xA4: // SOGET: status and the option's value
			return new byte[] { 0, 0 };
		case 0xC9: // EVTLOK: end
			return new byte[] { (byte) 0x80 };
		case 0xCA: // EVTTRN: none
			return new byte[] { 0 };
		default:
			return new byte[] { 0 };
		}
	}

	/**
	 * The next EVENT poll reports a sensor event: the module's inputs as the two bytes sent; SENSOR
	 * reads of the module get them from now on.
	 */
	public synchronized void reportSensor(int module, int word) {
		sensorBits = word;
		sensorModule = module;
		sensorWords[module & 0xff] = word;
	}

	/** The first recorded command with the code, waiting up to 3 s; null if none came. */
	public byte[] await(int code) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (byte[] c : commands) {
				if ((c[0] & 0xff) == code) {
					return c;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
