package app.brivomex;

import app.control.LineReader;
import app.io.BufferedStreamReader;
import app.text.TextCharset;

/**
 * Reader voor BrivoMex over een verbinding waarbij de message wordt getoond in
 * hexadecimale representatie, voorafgegaan door een prefix. Deze prefix
 * wordt door deze reader verwijderd.
 */
public final class AsciiHexMessageReader extends LineReader<BrivoMexMessage> implements BrivoMexReplyQueue {

	// ======================================================================
	// Instance variables
	private final byte[] prefix;
	private final String expectedReply;

	// ======================================================================
	// Constructors
	public AsciiHexMessageReader(BufferedStreamReader input) {
		// By default received lines start with "RECEIVE " and a send is acknowledged by a line
		// starting with "SENT OK".
		this(input, "RECEIVE ", "SENT OK");
	}

	public AsciiHexMessageReader(BufferedStreamReader input, String prefix, String expectedReply) {
		super(input, TextCharset.ASCII);
		this.prefix = TextCharset.ASCII.encode(prefix);
		this.expectedReply = expectedReply;
	}

	// ======================================================================
	// Methods
	private int hexDigitValue(int position) {
		char ch = (char) buffer[position];
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}
		if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		}
		// -1 marks a non-hex character such as a space.
		return -1;
	}

	private boolean startsWithPrefix() {
		int length = prefix.length;
		for (int index = 0; index < length; index++) {
			if (buffer[index] != prefix[index]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public BrivoMexMessage get() {
		final int startPos = prefix.length;
		int pos;
		// Lines no longer than the prefix, or without it, are skipped; a line with only the prefix
		// is skipped too. No line within the read timeout (-1) ends the wait with null below, so a
		// stray line without the prefix (e.g. "SENT OK") does not hold the channel's lock
		// (ReadingChannel.readMessage).
		do {
			pos = findLineEnd();
		} while (pos >= 0 && (pos <= startPos || !startsWithPrefix()));

		if (pos <= 0) {
			return null;
		}

		int output = 0;
		int value = -1;
		// Decodes in place; output never passes index, so only characters already read are
		// overwritten. A non-hex character before a digit pair is skipped, so "A0 12" gives 0xA0,
		// 0x12.
		for (int index = startPos; index < pos; index++) {
			int digit = hexDigitValue(index);
			if (value < 0) {
				value = digit;
			} else {
				if (digit >= 0) {
					value = (value << 4) | (digit & 0x0F);
				}
				buffer[output++] = (byte) value;
				value = -1;
			}
		}

		// An odd trailing digit becomes a byte of its own: a final "A" gives 0x0A.
		if (value >= 0) {
			buffer[output++] = (byte) value;
		}

		return BrivoMexMessage.copyRange(buffer, 0, output);
	}

	@Override
	public boolean isAvailable() {
		if (expectedReply == null) {
			return true;
		}
		// Consumes one line; a null expectedReply means no acknowledgement is awaited.
		String line = readLine();
		return line != null && line.startsWith(expectedReply);

	}

}
