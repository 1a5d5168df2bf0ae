/*
 * Reads one OC32 frame at a time from a buffered stream into a reused 20-byte buffer, checks its
 * checksum and returns a copy, or null when the checksum fails.
 */
package app.accessory.feedback;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Oc32Reader extends StreamReader<Oc32Message> {

	private static Logger logger = Logger.getLogger(Oc32Reader.class.getName());
	private final byte[] buffer = new byte[20];
	
	public Oc32Reader(BufferedStreamReader reader) {
		super(reader);
	}
	

	@Override
	public Oc32Message get() {
		int flags;
		do {
			flags = readUnsignedByte();
		} while ((flags & 0x80) != 0);
		int mode = readUnsignedByte();
		buffer[0] = (byte) flags;
		buffer[1] = (byte) mode;
		int size = mode & 0x0F;
		if ((mode & 0x10) != 0) {
			size++; // Address
		}
		// Largest frame: 15 payload bytes plus address, two header bytes and checksum makes 19,
		// within the 20-byte buffer.
		readFully(buffer, 2, size + 1); // Checksum
		size += 3; // header + checksum
		byte checksum = Checksum.sum(buffer, 0, size);
		if ((checksum & 0x7F) != 0) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning(TextFormatter.toBinary(checksum, 8, "Checksum not correct: "));
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(TextFormatter.toHex(buffer, 0, size, "Wrong OC32 message: ", " "));
				}
			}
			return null;
		}
		return Oc32Message.slice(buffer, 0, size);
	}
}
