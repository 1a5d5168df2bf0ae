/*
 * Text line protocol to the adapter. Commands are written a character at a time and end with a
 * carriage return, and replies are collected in one shared buffer by readReply, which strips
 * trailing prompts and line breaks. flushInput probes the adapter, keeps its reply and sets the
 * mode word; accept sends DCC packets as 'O' commands; readCv and writeCv use the 'C' command. The
 * command-and-reply methods are synchronized, so a command and the reading of its reply stay
 * together.
 */
package c.a.m.railcontrol.sprog;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.control.StreamProtocol;
import dcc.packet.DccPacket;
import dcc.packet.PacketChannel;
import app.util.TextFormatter;
import app.util.Values;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SprogProtocol extends StreamProtocol implements PacketChannel {

	private static Logger logger5 = Logger.getLogger(SprogProtocol.class
			.getName());

	/**
	 * ORed into the mode word by initialize when echo is off.
	 */
	private static int retryCount = 8;

	private final byte[] buffer = new byte[128];
	private final boolean echoEnabled = false;

	/**
	 * Volatile because flushInput writes it and getReply may read it on another thread.
	 */
	private volatile String reply;

	public SprogProtocol(StreamPair ports, ErrorListener errorListener) {
		super("SProg", ports, errorListener);
	}

	private void writeChar(char c) throws IOException {
		output.write(c);
	}

	private boolean readOk(int timeout) throws EOFException,
			UnsupportedEncodingException {
		String line = readReply(timeout);
		if (line != null && line.length() > 0) {
			logger5.config(line);
			if (line.equalsIgnoreCase("OK")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks for the three bytes "P> " starting at first. The caller only passes values where
	 * first + 2 is below the data length.
	 */
	private boolean isPrompt(int first) {
		return buffer[first] == 'P' && buffer[first + 1] == '>'
				&& buffer[first + 2] == ' ';
	}

	/**
	 * Keeps reading while the stream reports bytes available. A negative count ends the loop and
	 * is reported as end of stream.
	 */
	private synchronized String readReply(int timeout)
			throws EOFException, UnsupportedEncodingException {
		int bytesCount = read((long) timeout);
		int n = 0;
		while (bytesCount > 0) { // read all, prompts are discarded below
			if (n == buffer.length) {
				n = 0; // buffer full: older data is dropped, the newest is kept
			}
			n += input.read(buffer, n, Math.min(bytesCount, buffer.length - n));
			bytesCount = input.available();
		}
		if (bytesCount < 0) {
			throw new EOFException("Cannot read data");
		}
		if (n == 0) {
			logger5.config("No reply");
			return null;
		}
		// Removes any number of trailing prompts; for example, "OK\r\nP> " becomes "OK\r\n", and
		// the line-break trim below leaves "OK". A reply made only of prompts gives "" rather than
		// null, so callers can tell it apart from no reply at all.
		while (n > 2 && isPrompt(n - 3)) {
			n -= 3;
			if (n == 0) {
				return "";
			}
		}
		int first = 0;
		while (first < n) { // skip leading blanks
			int c = buffer[first] & 0xff;
			if (c == '\r' || c == '\n') {
				++first;
			} else {
				break;
			}
		}
		n -= first;
		while (n > 0) { // skip trailing blanks
			int c = buffer[first + n - 1] & 0xff;
			if (c == '\r' || c == '\n') {
				--n;
			} else {
				break;
			}
		}
		return n == 0 ? "" : new String(buffer, first, n, "ASCII");
	}

	/**
	 * Writes a space and then two hex digits, high digit first, so a packet byte becomes one " XX"
	 * field.
	 */
	private void writeHex(int value) throws IOException {
		writeChar(' ');
		writeChar(TextFormatter.hexDigit(value >> 4));
		writeChar(TextFormatter.hexDigit(value));
	}

	private boolean awaitOk() throws EOFException,
			UnsupportedEncodingException {
		return readOk(250);
	}

	private void endLine() throws IOException {
		output.write('\r');
		output.flush();
	}

	private void initialize() throws IOException {
		// With echo off, retryCount 8 is ORed in, giving 0x0808.
		int command = 0x0800;
		if (!echoEnabled) {
			command |= retryCount;
		}
		// "M h" takes the mode word as 2 hex bytes.
		send(TextFormatter.toHexLong(command, 2, "M h"));
	}

	/**
	 * A reply "= h1F" is read as hex and gives 31, and "= 31" is read as decimal. No reply, any
	 * other form, or a failed parse (default -1) returns -1.
	 */
	public synchronized int readCv(int address) throws IOException {
		send("C " + address);
		String line = readReply(3000);
		if (line != null && line.startsWith("= ")) {
			String tail = line.substring(2);
			if (tail.startsWith("h")) {
				return Values.parseHexInt(tail.substring(1), -1);
			} else {
				return Values.parseInt(tail, -1);
			}
		}
		return -1;
	}

	public synchronized void sendChar(char c) throws IOException {
		writeChar(c);
		endLine();
	}

	public synchronized void send(String line) throws IOException {
		for (int i = 0, n = line.length(); i < n; ++i) {
			writeChar(line.charAt(i));
		}
		endLine();
	}

	/**
	 * True only if the adapter answers "OK", in any case, within 1 second.
	 */
	public synchronized boolean writeCv(int address, int value)
			throws IOException {
		send("C " + address + " " + value);
		return readOk(1000);
	}

	@Override
	public synchronized boolean accept(DccPacket packet)
			throws IOException {
		// Sent as 'O' followed by the packet bytes in hex. The result of awaitOk is ignored, so
		// this always returns true.
		// count() is the packet's length (getByteCount() is its repeat count).
		int n = packet.count();
		// For example, a packet of bytes 0xFF 0x00 0xFF goes out as "O FF 00 FF" followed by a
		// carriage return.
		writeChar('O');
		for (int i = 0; i < n; ++i) {
			writeHex(packet.getUnsignedByte(i));
		}
		if (echoEnabled) {
			writeHex(packet.checksum());
		}
		endLine();
		awaitOk();
		return true;
	}

	/**
	 * If nothing, or only a prompt, arrives within 250 ms, the adapter is asked with '?' and the
	 * read is repeated. Any non-null reply is kept for getReply, and the mode word is sent either
	 * way.
	 */
	@Override
	public void flushInput() throws IOException {
		super.flushInput();
		String line = readReply(250);
		if (line == null || line.length() == 0) {
			sendChar('?');
			line = readReply(250);
		}
		if (line != null) {
			reply = line;
			if (logger5.isLoggable(Level.CONFIG)) {
				logger5.config(line);
			}
		}
		initialize();
	}

	public String getReply() {
		return reply;
	}

	/**
	 * Sends '+' and then waits up to 250 ms for the adapter's OK.
	 */
	public synchronized void powerOn() throws IOException {
		sendChar('+');
		awaitOk();
	}

	public synchronized void powerOff() throws IOException {
		sendChar('-');
		awaitOk();
	}

}
