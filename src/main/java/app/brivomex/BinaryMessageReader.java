package app.brivomex;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader voor de binaire representatie van BrivoMex-berichten. De checksum
 * van elk bericht wordt gecontroleerd.
 */
public final class BinaryMessageReader extends StreamReader<BrivoMexMessage> implements BrivoMexReplyQueue {

	// ======================================================================
	// Constants
	private static Logger LOG = Logger.getLogger(BinaryMessageReader.class.getName());

	/**
	 * Only opcodes have bit 7 set; every other byte of a message has it clear, which marks where
	 * messages start.
	 */
	private static int HIGH_BIT_MASK = 0x80;

	// ======================================================================
	// Instance variables
	private final byte[] buffer = new byte[128];

	// ======================================================================
	// Constructors
	public BinaryMessageReader(BufferedStreamReader input) {
		super(input);
	}

	// ======================================================================
	// Methods

	@Override
	public BrivoMexMessage get() {
		// Sla bytes over tot een opcode (hoogste bit gezet)
		int cmd;
		// Bytes before the first opcode are dropped without logging.
		do {
			cmd = readUnsignedByte();
		} while ((cmd & HIGH_BIT_MASK) == 0);

		int expectedEnd;
		boolean correct;
		// On a bad message the byte that broke it becomes the new opcode, so a cut-off message
		// never swallows the start of the next one.
		do {
			correct = true;
			int currentPosition = 0;
			// Lees het opcode
			buffer[currentPosition++] = (byte) cmd;
			// Lengte 0 betekent dat de lengte in het volgende byte staat
			expectedEnd = BrivoMexOpcode.lengthOf(cmd);
			// The length byte counts the whole message, opcode and itself included; 0x0E means 14
			// bytes.
			if (expectedEnd == 0) {
				int length = readUnsignedByte();
				buffer[currentPosition++] = (byte) length;
				if ((length & HIGH_BIT_MASK) != 0) {
					// Een opcode in plaats van een lengte: opnieuw beginnen met dit opcode
					if (LOG.isLoggable(Level.WARNING)) {
						String hex = TextFormatter.toHex(buffer, 0, currentPosition, "Message size incorrect: ", " ");
						LOG.warning(hex);
					}
					cmd = length;
					correct = false;
					continue;
				}
				// A length with bit 7 clear is at most 127, so the message fits the 128-byte
				// buffer.
				expectedEnd = length;
			}

			while (currentPosition < expectedEnd) {
				int value = readUnsignedByte();
				buffer[currentPosition] = (byte) value;
				if ((value & HIGH_BIT_MASK) != 0) {
					// Een opcode midden in het bericht: opnieuw beginnen met dit opcode
					if (LOG.isLoggable(Level.WARNING)) {
						String hex = TextFormatter.toHex(buffer, 0, currentPosition + 1, "Message contains opcode: ", " ");
						LOG.warning(hex);
					}
					cmd = value;
					correct = false;
					break;
				}
				currentPosition++;
			}
		} while (!correct);

		int length = expectedEnd;
		// A length byte of 0 or 1 skips the reading loop and ends here with null.
		if (length < 2) {
			if (LOG.isLoggable(Level.WARNING)) {
				String hex = TextFormatter.toHex(buffer, 0, length, "Message too short: ", " ");
				LOG.warning(hex);
			}
			return null;
		}
		// The XOR of all bytes, checksum byte included, must be 0xFF.
		int check = Checksum.xor(buffer, 0, length) & 0xFF;
		if (check != 0xFF) {
			if (LOG.isLoggable(Level.WARNING)) {
				StringBuilder fb = new StringBuilder(length * 3 + 50);
				fb.append("Checksum not correct (");
				TextFormatter.appendBinary(fb, check, 8);
				fb.append(") : Message ");
				TextFormatter.appendHex(fb, buffer, 0, length, " ");
				LOG.warning(fb.toString());
			}
			return null;
		}

		// The result must not share buffer, which the next call overwrites.
		return BrivoMexMessage.copyRange(buffer, 0, length);
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

}
