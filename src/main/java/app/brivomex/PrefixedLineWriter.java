package app.brivomex;

import app.control.Handler;
import app.message.bytes.BinaryMessage;
import app.text.TextCharset;

import java.io.OutputStream;

/**
 * Schrijft elk bericht als een regel: de prefix, de bytes in hexadecimale
 * representatie en een newline.
 */
public final class PrefixedLineWriter implements Handler {
	
	// ======================================================================
	// Instance variables
	private final OutputStream output;
	private final byte[] prefix;

	public PrefixedLineWriter(OutputStream output) {
		// Each line is "SEND ", the message in hex, then '\n'.
		this(output, "SEND ");
	}
	
	public PrefixedLineWriter(OutputStream output, String prefix) {
		this.output = output;
		this.prefix = TextCharset.ASCII.encode(prefix);
	}
	
	@Override
	public void handle(BinaryMessage message) {
		try {
			output.write(prefix);
			message.writeHex(output, 0, message.count());
			output.write('\n');
			// Flushed per message so each line goes out immediately.
			output.flush();
		} catch (Throwable e) {
			// Passes checked exceptions such as IOException through unwrapped, since handle cannot
			// declare them; the throw statement is never reached.
			throw sneakyThrow(e);
		}
	}

	/** Gooit de exceptie ongewijzigd door, zonder deze te declareren. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
