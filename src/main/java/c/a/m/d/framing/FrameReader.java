package c.a.m.d.framing;

import app.io.BufferedStreamReader;
import app.control.StreamReader;
import app.control.Checksum;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads frames from a stream. A frame is delimited by '~'; a '}' escapes
 * the next byte, which is then XORed with 0x20. The last four bytes of a
 * frame hold the checksum of the bytes before them.
 *
 */
public abstract class FrameReader<M extends FramedMessage> extends StreamReader<FramedMessage> {
	private static Logger logger = Logger.getLogger(FrameReader.class.getName());

	private byte[] buffer;

	
	public FrameReader(BufferedStreamReader reader) {
		super(reader);
		buffer = new byte[256];
	}

	private int readInt(int offset) {
		int value = 0;
		for(int i = 0; i < 4; i++)
			value = (value << 8) | buffer[i + offset] & 0xFF;
		return value;
	}

	/**
	 * Read the next frame and check and remove its framing.
	 * Because the amount of escapes is unknown before reading, it's
	 * possible that the internal buffer must be resized.
	 */
	@Override
	public final M get() {
		int ch = readUnsignedByte();
		// A leading delimiter is skipped; a second '~' right after it ends an empty frame, which
		// is ignored below.
		if(ch == '~')
			ch = readUnsignedByte();

		int length = 0;
		while(ch != '~') {
			if(length >= buffer.length) {
				// Doubling keeps growth cheap; the buffer never shrinks, so it keeps the size of
				// the largest frame.
				byte[] newBuffer = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, newBuffer, 0, length);
				buffer = newBuffer;
				if(logger.isLoggable(Level.FINE)) logger.fine("Input buffer resized to " + newBuffer.length + "bytes");
			}

			if(ch == '}')
				ch = readUnsignedByte() ^ 0x20;
			buffer[length] = (byte)ch;

			ch = readUnsignedByte();
			length++;
		}
		
		// Fewer than four bytes cannot hold the checksum.
		if(length < 4) {
			logger.warning("Message empty and ignored");
			return null;
		}
		
		int checksum = Checksum.compute(buffer, 0, length - 4);
		int expectedChecksum = readInt(length - 4);
		if(checksum != expectedChecksum) {
			if(logger.isLoggable(Level.WARNING))
				logger.warning(
							TextFormatter.toBinary(checksum, 32, "Checksum not correct: ") +
							TextFormatter.toBinary(expectedChecksum, 32, " / ")
							);
			return null;
		}

		// The buffer is refilled by the next call, so createMessage must copy what it keeps; the
		// length still includes the four checksum bytes.
		return createMessage(buffer, 0, length);
	}
	
	public abstract M createMessage(byte[] buffer, int offset, int length);

}
