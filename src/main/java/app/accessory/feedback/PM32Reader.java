package app.accessory.feedback;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader for PM32 messages.
 */
public final class PM32Reader extends StreamReader<PM32Message> {

	private static Logger log = Logger.getLogger(PM32Reader.class.getName());

	/**
	 * Holds at most 7 values plus two header bytes and one checksum byte.
	 */
	private final byte[] buffer = new byte[10]; // max size is 7 + 3

	public PM32Reader(BufferedStreamReader in) {
		super(in);
	}

	@Override
	public PM32Message get() {
		// null if the checksum fails
		int code;
		do {
			// Skips bytes with bit 7 set until a start byte arrives, which resynchronizes after
			// noise.
			code = readUnsignedByte();
		} while ((code & 0x80) != 0); // a message starts with a byte without the high bit
		final int secondByte = readUnsignedByte();
		final int size = secondByte & 7; // payload length, followed by the checksum byte
		buffer[0] = (byte) code;
		buffer[1] = (byte) secondByte;
		// Reads size value bytes plus the checksum byte.
		readFully(buffer, 2, size + 1);
		final int length = size + 3;
		final byte checksum = Checksum.sum(buffer, 0, length);
		// A correct message sums to zero in the low seven bits.
		if ((checksum & 0x7f) != 0) {
			if (log.isLoggable(Level.WARNING)) {
				log.warning(TextFormatter.toBinary(checksum, 8, "Checksum not correct: "));
				if (log.isLoggable(Level.FINE)) {
					log.fine(TextFormatter.toHex(buffer, 0, length, "Wrong PM32 message: ", " "));
				}
			}
			// A bad message is discarded and null is returned; its bytes are not rescanned.
			return null;
		}
		return PM32Message.fromBytes(buffer, 0, length);
	}
}
