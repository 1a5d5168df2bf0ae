package stubs.devices;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import java.util.function.IntPredicate;
import stubs.serial.SerialDevice;

/**
 * Stand-in for a Marklin 6050/6051 interface behind the network serial server, for driver tests:
 * records the commands (pairs: locomotive speed/function 0..31, functions 64|F1-F4 or accessory
 * 33/34 followed by the address; single bytes: 32 accessory off, 96 go, 97 stop, 0x80|n read n
 * S88 modules, 0xC0|m read module m) and answers the S88 reads with two bytes per module (inputs
 * set by {@link #setModule}, input 1 in the top bit).
 */
public final class Marklin6050 implements SerialDevice {
	public final List<int[]> commands = new CopyOnWriteArrayList<>();
	private final int[] modules = new int[32];
	private int first = -1;

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		for (byte b : data) {
			int v = b & 0xff;
			if (first >= 0) {
				commands.add(new int[] { first, v });
				first = -1;
			} else if (v < 32 || v == 33 || v == 34 || (v & 0xF0) == 64) {
				first = v;
			} else {
				commands.add(new int[] { v });
				if (v > 0x80 && v < 0xA0) {
					line.send(words(1, v & 0x1f));
				} else if (v > 0xC0 && v < 0xE0) {
					line.send(words(v & 0x1f, 1));
				}
			}
		}
	}

	private synchronized byte[] words(int from, int count) {
		byte[] out = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			out[2 * i] = (byte) (modules[from + i] >> 8);
			out[2 * i + 1] = (byte) modules[from + i];
		}
		return out;
	}

	/** The 16 inputs of the module (1..31) as the interface reports them. */
	public synchronized void setModule(int module, int word) {
		modules[module] = word;
	}

	/** The first recorded pair whose second byte is the address and whose first matches, waiting up to 3 s. */
	public int[] awaitPair(int address, IntPredicate first) throws InterruptedException {
		for (int i = 0; i < 60; i++) {
			for (int[] c : commands) {
				if (c.length == 2 && c[1] == address && first.test(c[0])) {
					return c;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
