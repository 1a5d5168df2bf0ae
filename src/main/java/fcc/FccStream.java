/*
 * Request and reply exchange with the FCC interface over a stream pair. Each public call first
 * drains and logs any bytes left on the input, then writes a request byte and its arguments and
 * flushes. It then reads either one answer byte or a fixed number of bytes. The exchanges are
 * synchronized, so one request and its reply are not interleaved with another. requestOk treats an
 * answer of 0 as success and logs any other value.
 */
package fcc;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.control.StreamProtocol;
import app.util.TextFormatter;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FccStream extends StreamProtocol {

	private static Logger log;

	public FccStream(StreamPair streams, ErrorListener errorListener) {
		super("FCC", streams, errorListener);
	}

	private int readFully(byte[] buffer, int offset, int count) throws EOFException {
		while (count > 0) {
			// A read may return fewer bytes than asked, so the loop repeats until all count bytes
			// have arrived and then returns the offset just past them.
			int read = input.read(buffer, offset, count);
			if (read == -1) throw new EOFException("Input stream closed");
			offset += read;
			count -= read;
		}
		return offset;
	}

	private void logSkippedData(int request) {
		byte[] data = input.drain();
		if (data != null && log.isLoggable(Level.WARNING)) {
			log.warning(TextFormatter.toHex(data, request + " : Skipped data on input 0x"));
		}
	}

	private boolean checkResult(int result) {
		if (result == 0) {
			return true;
		}
		if (log.isLoggable(Level.WARNING))
			log.warning("Error in result FCC: " + result);
		return false;
	}

	public synchronized int transfer(int request, int dataLength, byte[] dest, int offset, int length)
		throws IOException {
		logSkippedData(request);
		output.write(request);
		output.write(dataLength);
		output.flush();
		return readFully(dest, offset, length);
	}

	public synchronized int transfer(int request, byte[] dest) throws IOException {
		logSkippedData(request);
		output.write(request);
		output.flush();
		return readFully(dest, 0, dest.length);
	}

	public synchronized int request(int request, int... data) throws IOException {
		logSkippedData(request);
		output.write(request);
		for (int value : data) {
			output.write(value);
		}
		output.flush();
		int answer = input.read();
		if (answer == -1) {
			throw new EOFException("Input stream closed");
		}
		return answer;
	}

	public boolean requestOk(int request, int... data) throws IOException {
		return checkResult(request(request, data));
	}

	static {
		log = Logger.getLogger(FccStream.class.getName());
	}
}
