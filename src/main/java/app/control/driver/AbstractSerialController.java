package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * The base for XpressNet communicators that send requests and wait
 * for their replies.
 *
 */
public abstract class AbstractSerialController extends XpressNetCommunicator {

	public AbstractSerialController(StreamPair in, ErrorListener errorListener) {
		super(in, errorListener);
	}

	
	/**
	 * Send out a message and wait for its reply.
	 * 
	 * @param version the byte written before the message
	 * @param out the message to send out
	 * @param maxTime how long to wait for a reply, in milliseconds
	 * @return the reply, or null if the message was not acknowledged
	 */
	public abstract XpressNetMessage request(int version, XpressNetMessage out, int maxTime);
	/**
	 * Sends without returning a reply; version is written before the message, as in request.
	 */
	public abstract void send(int version, Opcode opcode, int value);
	public abstract void sendWithArgs(int version, Opcode opcode,
			int... values);
	
	/**
	 * Find the relevant value from a returned message.
	 * 
	 * @param message the raw message
	 * @return the value
	 */
	public int getValue(XpressNetMessage message) {
		// Only a message with a data offset has a leading byte; without one the value is 0, which
		// counts as acknowledged.
		if (message.getDataOffset() > 0)
			return message.getRawByteAt(0);
		else
			return 0;
	}
	
}
