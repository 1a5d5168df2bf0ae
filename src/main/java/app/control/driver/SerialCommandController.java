package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends XpressNet requests and checks the acknowledgements that come back.
 * Every message that is read is answered with an acknowledgement byte.
 *
 */
public abstract class SerialCommandController extends AbstractSerialController {

	private static Logger logger23 =
			Logger.getLogger(SerialCommandController.class.getName());
	
	
	public SerialCommandController(StreamPair in, ErrorListener errorListener) {
		super(in, errorListener);
	}

	
	private boolean checkResponse(XpressNetMessage out) {
		// No reply, or a reply with a nonzero leading value, counts as not acknowledged.
		if (out == null || getValue(out) != 0) {
			logger23.warning("No ack!");
			return false;
		}
		Opcode opc = out.getOpcode();
		if (opc == Opcode.RESULT) {
			int status = out.getDataByteAt(1);
			// Status 0 and 0x02 are both accepted; 0x02 is only logged at config level.
			if (status == 0) {
				return true;
			}
			if (status == 0x01) {
				logger23.warning("XOR error");
				return false;
			}
			if (status == 0x02) {
				logger23.config("No transformer connected to program track");
				return true;
			}
			// Other RESULT statuses end in false; the error code is only looked up when warnings
			// are logged.
			if(logger23.isLoggable(Level.WARNING)) {
				ErrorCode errorCode = ErrorCode.fromCode(status);
				logger23.warning(errorCode.getDescription());
			}
		} else {
			// A STATUS reply is never accepted; only 0x81 is logged, other statuses fail without a
			// message.
			if (opc == Opcode.STATUS) {
				int status = out.getDataByteAt(1);
				if (status == 0x81) {
					logger23.warning("Serial input buffer full");
					return false;
				}
			} else
				logger23.warning("Unexpected result: " + out);
		}
		return false;
	}

	private synchronized void sendAck() {
		try {
			// The same byte follows every message read, see next().
			output.write(16);
			output.flush();
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	
	/**
	 * Send out a message and wait until it is acknowledged; then return
	 * the next reply.
	 * 
	 * @param version the byte written before the message
	 * @param message the message to send out
	 * @param maxTime how long to wait for a reply, in milliseconds
	 * @return the reply, or null if the message was not acknowledged
	 */
	@Override
	public final synchronized XpressNetMessage request(int version, XpressNetMessage message, int maxTime) {
		if (!sendAndWait(version, message, maxTime))
			return null;
		XpressNetMessage reply = waitForNextReply(message);
		// A missing reply or one with value 0 goes to checkTimeout; the reply is returned either
		// way.
		if(reply == null || getValue(reply) == 0)
			checkTimeout(message, reply);
		return reply;
	}
	

	@Override
	public final void send(int version, Opcode opcode, int value) {
		final XpressNetMessage message = XpressNetMessage.build(opcode, value);
		// The outcome of sendAndWait is dropped; each attempt waits 500 ms, all attempts together
		// at least 2000 ms.
		sendAndWait(version, message, 500);
	}
	
	@Override
	public final void sendWithArgs(int version, Opcode opcode, final int... values) {
		final XpressNetMessage message = XpressNetMessage.build(opcode, values);
		sendAndWait(version, message, 500);
	}

	/**
	 * Send out a message and wait for its acknowledgement, sending it again
	 * while time remains. Intermediate events that arrive first are handled
	 * on the way.
	 * 
	 * @param version the byte written before the message
	 * @param message the message to send out
	 * @param maxTime how long to wait for each reply, in milliseconds
	 * @return true if the message was acknowledged
	 */
	public synchronized boolean sendAndWait(int version, XpressNetMessage message, int maxTime) {
		try {
			// The total limit is at least 2 s: maxTime 500 gives max(2000, 1000) = 2000 ms,
			// maxTime 1500 gives 3000 ms. The message is always sent at least once.
			long endTime = System.currentTimeMillis() + Math.max(2000, maxTime * 2);

			do{
				output.write(version);
				send(message);
				
				// Intermediate events share this deadline; they do not extend it.
				long replyTime = System.currentTimeMillis() + maxTime;
				XpressNetMessage reply = poll(replyTime);
				while(isIntermediateEvent(message, reply)) {
					if (logger23.isLoggable(Level.FINER))
						logger23.finer("Intermediate event: " + reply);
					// The event goes to the event thread, as in XpressNetCommunicator.
					enqueue(reply);
					reply = poll(replyTime);
				}
					
				// Otherwise the message is written again, version byte first, until the total
				// limit passes.
				if(checkResponse(reply))
					return true;
			}while(System.currentTimeMillis() < endTime);
			
			return false;
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	@Override
	public final synchronized XpressNetMessage sendAndWait(XpressNetMessage request) {
		// Version 0 and 500 ms per attempt.
		return request(0, request, 500);
	}
	
	@Override
	public final synchronized boolean sendAndCheckReply(XpressNetMessage request) {
		return sendAndWait(0, request, 500);
	}

	@Override
	protected boolean isIntermediateEvent(XpressNetMessage last, XpressNetMessage event) {
		// No reply ends the intermediate loop so checkResponse can report it.
		if(event == null)
			return false;
		int value = getValue(event);
		if(value == 0)
			return super.isIntermediateEvent(last, event);
		else
			return value == 0x20; // Intermediate
	}

	@Override
	public final void flushInput() throws IOException {
		super.flushInput();
		sendAck();
		sendAck();
		sendAck();
	}
	
	@Override
	protected synchronized XpressNetMessage next() {
		XpressNetMessage message = reader.readAt(1);
		sendAck(); // Acknowledge every message read
		return message;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
