/*
 * Frames each message for network mode with a little-endian payload length word and a zero word
 * ahead of the common header, then flushes.
 */
package app.feedback;

import java.io.OutputStream;

/**
 * 
 * Mx10 message writer for network mode.
 *
 */
public final class Mx10NetworkWriter extends Mx10MessageWriter {

	public Mx10NetworkWriter(final OutputStream out) {

		super(out);
	}

	@Override
	public void sendPing(int code) {
		// The ping is a CMD to address 6 of the network origin with the given code and an empty
		// payload.
		final Mx10Message message = Mx10Message.ofData(Mx10Origin.NETWORK, 6, Mx10MessageType.CMD,code);
		sendMessage(message);
	}
	
	@Override
	public void sendMessage(final Mx10Message message) {

		writeWord(message.count());
		writeWord(0); //usage unknown
		writeMessage(message);
		
		flush();
	}
}
