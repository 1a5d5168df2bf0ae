package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.serial.SerialDevice;

/**
 * Stand-in for a Dinamo block-control interface (the DINAMO interface type's block modules;
 * serial, 19200 baud odd parity) behind the network serial server, for driver tests. A message:
 * header with bit 7 clear (bit 3 short form with the element count in bits 2..0, long form
 * otherwise; bit 6 the alternating bit), the elements with bit 7 set, and a check byte (bit 7
 * set) bringing the low seven bits of the sum to zero. The elements of every request with a good
 * sum that carries any are recorded; each request is answered with a short-form message that
 * carries the input reports queued since ({@code 0x08 | on, input high, input low}; at most two).
 */
public final class DinamoInterface implements SerialDevice {
	/** The elements (low seven bits) of the requests received, in order. */
	public final List<int[]> requests = new CopyOnWriteArrayList<>();
	private final Queue<int[]> reports = new ConcurrentLinkedQueue<>();
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/** Reports an input change in one of the next answers. */
	public void report(int input, boolean on) {
		reports.add(new int[] { 0x08 | (on ? 1 : 0), (input >> 7) & 0x7F, input & 0x7F });
	}

	@Override
	public synchronized void received(byte[] data, Line line) throws IOException {
		pending.write(data);
		byte[] buf = pending.toByteArray();
		int pos = 0;
		while (pos < buf.length) {
			int tag = buf[pos] & 0xFF;
			if ((tag & 0x80) != 0) {
				pos++; // not a header: skipped
				continue;
			}
			int count = (tag & 8) != 0 ? tag & 7 : (tag & 7) + ((tag & 48) >> 1) + 8;
			if (pos + count + 2 > buf.length) {
				break;
			}
			int sum = 0;
			int[] elements = new int[count];
			for (int i = 0; i < count + 2; i++) {
				sum += buf[pos + i] & 0xFF;
				if (i > 0 && i <= count) {
					elements[i - 1] = buf[pos + i] & 0x7F;
				}
			}
			pos += count + 2;
			if ((sum & 0x7F) != 0) {
				continue;
			}
			if (count > 0) {
				requests.add(elements);
			}
			line.send(answer(tag & 64));
		}
		pending.reset();
		pending.write(buf, pos, buf.length - pos);
	}

	private byte[] answer(int toggle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] report;
		for (int n = 0; n < 2 && (report = reports.poll()) != null; n++) {
			for (int e : report) {
				out.write(0x80 | e);
			}
		}
		byte[] elements = out.toByteArray();
		byte[] m = new byte[elements.length + 2];
		m[0] = (byte) (toggle | 8 | elements.length);
		System.arraycopy(elements, 0, m, 1, elements.length);
		int sum = 0;
		for (int i = 0; i < m.length - 1; i++) {
			sum += m[i] & 0xFF;
		}
		m[m.length - 1] = (byte) ((-sum) | 0x80);
		return m;
	}
}
