package app.feedback;

import java.io.IOException;
import java.io.OutputStream;

/**
 * MX10 Message writer
 *
 */
public abstract class Mx10MessageWriter {

	private final OutputStream stream;

	protected Mx10MessageWriter(final OutputStream out) {

		this.stream = out;
	}

	/**
	 * Flushes the underlying stream.
	 */
	protected final void flush() {

		try {
			stream.flush();
		} catch (final IOException e) {
			// The IOException propagates unchecked, so callers still receive it at runtime without
			// a throws clause.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Subclasses add the framing. writeMessage writes only source, address<<2|type, the code and
	 * the payload, and does not flush.
	 */
	public abstract void sendPing(final int code);
	public abstract void sendMessage(final Mx10Message msg);

	protected final void writeByte(final int b) {

		try {
			stream.write(b);
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}


	/**
	 * Writes a single, complete message, however does not flush the stream.
	 *
	 * @param msg
	 *            the message
	 */
	protected final void writeMessage(final Mx10Message msg) {
		//source
		writeByte(msg.getSource().getCode());
		//address and message type
		writeByte(msg.getAddress() << 2 | msg.getMessageType().getCode());
		//command code
		writeWord(msg.getCode());
		//the data as set by the Mx10Message::of*** methods
		msg.writeTo(stream);
	}

	/**
	 * Writes a word, low byte first.
	 *
	 * @param word
	 *            the word to write
	 */
	protected final void writeWord(final int word) {

		try {
			stream.write(word & 0xFF);
			// OutputStream.write keeps only the low eight bits, so 0x1234 goes out as 34 12.
			stream.write(word >>> 8);
		} catch (final IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is erased, so the original exception is thrown unchanged. The return type only
		// lets callers write throw.
		throw (T) thrown;
	}
}
