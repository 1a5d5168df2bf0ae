package c.a.m.d.framing;

import app.control.Handler;
import app.message.bytes.BinaryMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes messages to a stream, wrapped in frames.
 * A frame is delimited by '~'; the bytes '~' and '}' are escaped by '}'
 * and XORed with 0x20.
 *
 */
public final class FrameWriter implements Handler {

	private final OutputStream out;

	/**
	 * Create a FrameWriter.
	 * 
	 * @param out the OutputStream
	 */
	public FrameWriter(OutputStream out) {
		this.out = out;
	}

	/**
	 * Consume a message by sending its contents to the stream, wrapped in frames.
	 * 
	 * @param message the message to send
	 */
	@Override
	public void handle(BinaryMessage message) {
		try {
			out.write('~');
			int num = message.count();
			for(int i = 0; i < num; i++) {
				int ch = message.getUnsignedByte(i);
				if(ch == '~' || ch == '}') {
					out.write('}');
					// XOR with ' ' (0x20) matches FrameReader: '~' (0x7E) goes out as '}' 0x5E.
					ch = ch ^ ' ';
				}
				out.write(ch);
			}
			out.write('~');
			// Flushed after every frame so the closing '~' is not held back in a buffer.
			out.flush();
		} catch (IOException exc) {
			throw rethrow(exc);
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
