package c.a.m.d.framing;

import app.message.bytes.SizedMessage;

/**
 * The base class for messages that are read from frames.
 */
public abstract class FramedMessage extends SizedMessage {

	/**
	 * Create a new FramedMessage
	 * 
	 * @param data the message bytes
	 */
	protected FramedMessage(byte[] data) {
		// Subclasses pass their bytes straight to SizedMessage.
		super(data);
	}

}
