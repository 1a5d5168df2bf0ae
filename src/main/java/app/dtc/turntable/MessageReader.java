/*
 * Reads one DinaSys frame at a time from the buffered stream into a reused 132-byte buffer. It
 * returns the frame as a DtcMessage, or null when the length is too large or the checksum fails.
 */
package app.dtc.turntable;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageReader extends StreamReader<DtcMessage> {
	
	private static Logger logger = Logger.getLogger(MessageReader.class.getName());
	
	private final byte[] buffer;

	public MessageReader(BufferedStreamReader reader) {
		super(reader);
		this.buffer = new byte[128 + 4];
	}

	@Override
	public DtcMessage get() {
		DtcMessage result;
		int val;
		// Skips bytes until one with bit 7 set, which only a frame's first byte carries, so a
		// reader that joins mid-frame resynchronises.
		do {
			val = readUnsignedByte();
		} while ((val & 0x80) == 0);
		buffer[0] = (byte) val;
		val = readUnsignedByte();
		buffer[1] = (byte) val;
		val = readUnsignedByte();
		int len = val;
		buffer[2] = (byte) val;
		if (len > buffer.length - 4) {
			return null;
		}
		
		readFully(buffer, 3, len + 1);
		result = DtcMessage.wrap(buffer, 0, len + 4);
		// Checksum.xor over the whole frame, checksum byte included, must be zero in the low 7
		// bits.
		byte sum = Checksum.xor(buffer, 0, len + 4);
		if ((sum & 0x7f) == 0) {
			return result;
		}
		if (logger.isLoggable(Level.WARNING)) {
			logger.warning(TextFormatter.toBinary(sum, 8, "Checksum not correct: "));
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("Wrong message: " + result);
			}
		}
		return null;
	}
}
