/*
 * Frames serial messages between a 0x5A 0x32 start pair and a 0x32 0x5A end pair, flushing after
 * each.
 */
package app.feedback;

import java.io.OutputStream;

/**
 * MX10 message writer for serial mode.
 *
 */
public final class Mx10SerialWriter extends Mx10MessageWriter {

	/**
	 * Creates a new instance.
	 *
	 */
	public Mx10SerialWriter(final OutputStream out) {

		super(out);
	}
	@Override
	public void sendPing(int code) {
		
		// 5A 32 32 5A
		writeByte(0x5A);
		writeByte(0x32);
		writeByte(0x32);
		writeByte(0x5A);
		flush();
		
	}
	@Override
	public void sendMessage(final Mx10Message message) {
		writeByte(0x5A);
		writeByte(0x32);
		// Only the low eight bits of the payload count fit in this length byte.
		writeByte(message.count());
		
		writeMessage(message);
		// The serial reader skips one byte of this zero word before checking the end pair.
		writeWord(0x0000);
		writeByte(0x32);
		writeByte(0x5A);
		flush();
	}
}
