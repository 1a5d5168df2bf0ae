package c.a.m.d.got;

import app.control.MessageSource;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads GotMessages line by line from an InputStream.
 * A trailing semicolon is removed; a blank line gives null.
 *
 */
public class GotLineReader implements MessageSource<GotMessage> {

	private final InputStream lines;

	/**
	 * Create a GotLineReader.
	 * 
	 * @param in the InputStream
	 */
	public GotLineReader(InputStream in) {
		// Bytes are read up to LF, not ahead past the line, so lines that arrive together do not
		// wait in a buffer while the channel polls the stream for more bytes.
		this.lines = in;
	}

	/**
	 * Read the next line from the InputStream.
	 * 
	 * @return a new GotMessage, or null for a blank line
	 */
	@Override
	public GotMessage get() {
		String line;
		try {
			line = readLine();
			// End of stream becomes an EOFException, so callers can tell it from a blank line,
			// which gives null.
			if (line == null)
				throw new EOFException();
			if (line.trim().length() == 0)
				return null;
			// Only one trailing semicolon is removed: "a;;" becomes "a;".
			if (line.endsWith(";"))
				line = line.substring(0, line.length() - 1);
			return GotMessage.fromString(line);
		} catch (IOException exc) {
			throw rethrow(exc);
		}
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(80);
		int b = lines.read();
		if (b < 0)
			return null;
		while (b >= 0 && b != '\n') {
			if (b != '\r')
				bytes.write(b);
			b = lines.read();
		}
		return GotMessage.CHARSET.decode(bytes.toByteArray());
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets the IOException propagate unwrapped; the return type only lets
		// callers write "throw".
		throw (T) thrown;
	}

}
