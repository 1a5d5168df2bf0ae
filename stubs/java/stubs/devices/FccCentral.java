package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for an FCC Selectrix central (serial, 230400 baud) behind the network serial server,
 * for driver tests. Register commands are three bytes: bus, address, value. Address 0xFF sets
 * the track power (value 1 on, 0 off), address | 0x80 writes the register; both are answered with
 * the result 0. A plain address reads the register, answered with its value. The bus memory
 * (4 x 128 registers) and the power state are kept; everything received is recorded.
 * 0x81 asks for the version (7 bytes, version 1.13 in bytes 5 and 4); 0x78, kind asks for the
 * state block: 0x78, 3 gets the 226 track bytes (buses 0 and 1: registers 0..111, then a status
 * byte whose bit 0 is the power), 0x78, 0xC3 the same after 192 bytes of locomotive extensions.
 * Locomotive commands are 0x79, command, three data bytes, kept in {@link #locoCommands}:
 * command 1 (request an extension for an address) is answered with the extension that holds the
 * address, else the next one (0, 1, ...), every other command with 0. The extension table keeps,
 * for each extension, the function group (the request's last byte) and address word of its
 * request, the flags of command 5 in bits 0-1 of the address word, the speed byte of commands 3
 * (bits 0-6) and 19, and F1-F16 of command 22; command 2 frees it (address 0). Six tables of 16
 * bytes (function group, address high, address low, speed, F1-F8, F9-F16) hold extensions 0-15,
 * the next six 16-31. {@link #handheld} applies a handheld's command to the same table.
 */
public final class FccCentral implements SerialDevice {
	/** All bytes received, in order. */
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();
	/** The locomotive commands received (0x79 frames), in order. */
	public final List<byte[]> locoCommands = new CopyOnWriteArrayList<>();
	private final List<Integer> extensions = new ArrayList<>();
	/** By extension: function group, address word, speed byte, F1-F16. */
	private final int[][] table = new int[32][4];
	private final int[][] memory = new int[4][128];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private volatile boolean power;

	/** Sets a register, as a device on the bus does (e.g. a feedback module). */
	public synchronized void set(int bus, int address, int value) {
		memory[bus][address] = value;
	}

	public synchronized int get(int bus, int address) {
		return memory[bus][address];
	}

	public boolean isPowerOn() {
		return power;
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		received.write(data);
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			int first = buf[pos] & 0xFF;
			if (first == 0x81) {
				pos++;
				line.send(new byte[] { 0, 0, 0, 0, 13, 1, 0 });
				continue;
			}
			if (first == 0x79) {
				if (pos + 5 > buf.length) {
					break;
				}
				byte[] command = Arrays.copyOfRange(buf, pos, pos + 5);
				pos += 5;
				locoCommands.add(command);
				line.send(new byte[] { (byte) locoCommand(command) });
				continue;
			}
			if (first == 0x78) {
				if (pos + 2 > buf.length) {
					break;
				}
				boolean full = (buf[pos + 1] & 0xFF) == 0xC3;
				pos += 2;
				line.send(block(full));
				continue;
			}
			if (pos + 3 > buf.length) {
				break;
			}
			int bus = buf[pos] & 3;
			int address = buf[pos + 1] & 0xFF;
			int value = buf[pos + 2] & 0xFF;
			pos += 3;
			int answer = 0;
			if (address == 0xFF) {
				power = value != 0;
			} else if ((address & 0x80) != 0) {
				memory[bus][address & 0x7F] = value;
			} else {
				answer = memory[bus][address];
			}
			line.send(new byte[] { (byte) answer });
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	/**
	 * A handheld's locomotive command (command, three data bytes), applied to the extension table
	 * as a received one; not kept in {@link #locoCommands}.
	 *
	 * @return the answer, for command 1 the extension
	 */
	public synchronized int handheld(int command, int data1, int data2, int data3) {
		return locoCommand(new byte[] { 0x79, (byte) command, (byte) data1, (byte) data2, (byte) data3 });
	}

	private int locoCommand(byte[] command) {
		int answer = 0;
		int[] entry = table[command[2] & 0x1F];
		int value = (command[3] & 0xFF) | (command[4] & 0xFF) << 8;
		if (command[1] == 1) {
			int address = (command[2] & 0xFF) << 8 | command[3] & 0xFF;
			if (!extensions.contains(address)) {
				extensions.add(address);
			}
			answer = extensions.indexOf(address);
			table[answer & 0x1F] = new int[] { command[4] & 0x0F, address, 0, 0 };
		} else if (command[1] == 2) { // release
			entry[1] = 0;
		} else if (command[1] == 3) {
			entry[2] = entry[2] & 0x80 | value & 0x7F;
		} else if (command[1] == 19) {
			entry[2] = value & 0xFF;
		} else if (command[1] == 5) {
			entry[1] = entry[1] & ~3 | value & 3;
		} else if (command[1] == 22) {
			entry[3] = value;
		}
		return answer;
	}

	private byte[] block(boolean full) {
		int start = full ? 192 : 0;
		byte[] block = new byte[start + 2 * 113];
		for (int i = 0; full && i < 32; i++) {
			int[] entry = table[i];
			int[] bytes = { entry[0], entry[1] >> 8, entry[1], entry[2], entry[3], entry[3] >> 8 };
			for (int t = 0; t < 6; t++) {
				block[(i < 16 ? i : i + 80) + 16 * t] = (byte) bytes[t];
			}
		}
		for (int bus = 0; bus < 2; bus++) {
			for (int i = 0; i < 112; i++) {
				block[start + bus * 113 + i] = (byte) memory[bus][i];
			}
			block[start + bus * 113 + 112] = (byte) (power ? 1 : 0);
		}
		return block;
	}
}
