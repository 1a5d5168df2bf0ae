/*
 * Wraps the raw bytes of one message, either copied from a read buffer or built as a request, and
 * decodes module reports at fixed offsets. Byte 0 is the command, byte 1 the count, and from
 * offset 2 each entry takes three bytes.
 */
package app.control.station;

import app.message.bytes.BinaryMessage;

import java.nio.charset.StandardCharsets;

/**
 * One HSI-88 message without its closing CR: a command letter and its data. Module reports
 * ('m' and 'i') hold a count byte and three bytes per module: module number, inputs 9-16, inputs
 * 1-8.
 */
public final class Hsi88Message extends BinaryMessage {

	private Hsi88Message(byte[] data) {
		super(data);
	}

	/**
	 * Copies a message out of a buffer.
	 */
	public static Hsi88Message fromBytes(byte[] buffer, int offset, int length) {
		final byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		return new Hsi88Message(data);
	}

	/**
	 * Builds a request: the command letter followed by the given bytes.
	 */
	public static Hsi88Message of(char command, int... values) {
		final byte[] data = new byte[values.length + 1];
		data[0] = (byte) command;
		for (int i = 0; i < values.length; i++) {
			// Each value keeps only its low byte, so 300 becomes 44.
			data[i + 1] = (byte) values[i];
		}
		return new Hsi88Message(data);
	}

	public char getCommand() {
		return (char) getUnsignedByte(0);
	}

	/**
	 * The byte after the command letter: the module count of 's', 'm' and 'i', the mode of 't'.
	 */
	public int getValue() {
		// A message of just the command letter gives 0.
		return count() > 1 ? getUnsignedByte(1) : 0;
	}

	/**
	 * The number of module entries of a module report; 0 for other messages or a short report.
	 */
	public int getModuleCount() {
		final char command = getCommand();
		if (command != 'm' && command != 'i') {
			return 0;
		}
		// Example: a count byte of 3 in an 8-byte message gives min(3, (8 - 2) / 3) = 2 entries.
		return Math.min(getValue(), (count() - 2) / 3);
	}

	/**
	 * The module number (from 1) of a module report entry.
	 */
	public int getModule(int index) {
		return getUnsignedByte(2 + index * 3);
	}

	/**
	 * The 16 inputs of a module report entry, input 1 in bit 0.
	 */
	public int getInputs(int index) {
		final int pos = 2 + index * 3;
		// The inputs 9-16 byte becomes the high byte: bytes 0x01 and 0x80 give 0x0180, meaning
		// inputs 9 and 8.
		return getUnsignedByte(pos + 1) << 8 | getUnsignedByte(pos + 2);
	}

	/**
	 * The text of a version reply; a reply starting with 'V' ("Ver. ...") keeps its first letter.
	 */
	public String getText() {
		final byte[] data = toByteArray();
		final int start = getCommand() == 'V' ? 0 : 1;
		// Surrounding spaces and control characters such as CR are trimmed.
		return new String(data, start, Math.max(0, data.length - start), StandardCharsets.US_ASCII).trim();
	}

	@Override
	public String toString() {
		return describe(String.valueOf(getCommand()), 1);
	}
}
