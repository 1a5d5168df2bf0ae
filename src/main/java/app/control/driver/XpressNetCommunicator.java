/*
 * Runs request and reply talks over an XpressNet stream: a request is sent, replies are read
 * against a deadline, and unsolicited messages arriving meanwhile are passed on to the event
 * queue. sendAndRead sends once and reads one reply; sendAndWait repeats that while the station
 * answers with the error status; waitForReply, checkResult and collectResponses judge or gather
 * the replies. All talking methods synchronize on the instance, so one talk finishes before the
 * next starts.
 */
package app.control.driver;

import app.io.BufferedStreamReader;
import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import app.util.ListFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class XpressNetCommunicator extends ReadingChannel<XpressNetMessage> {

	private static Logger LOG = Logger.getLogger(XpressNetCommunicator.class.getName());
	protected final XpressNetReader reader;

	public XpressNetCommunicator(StreamPair sp, ErrorListener errorHandler) {
		super("XPressNet", sp, errorHandler);
		// The reader comes from the overridable createReader, which runs inside this constructor,
		// before any subclass fields are set.
		reader = createReader(sp.getInput());
	}

	public final XpressNetMessage sendMessage(Opcode opcode, int... values) {
		return sendAndWait(XpressNetMessage.build(opcode, values));
	}

	protected XpressNetReader createReader(BufferedStreamReader input) {
		return new XpressNetReader(input);
	}
 
	public final synchronized List<XpressNetMessage> collectResponses(XpressNetMessage outMessage,
			MessageFilter matcher) {
		List<XpressNetMessage> status = ListFactory.newList();
		XpressNetMessage msg = sendAndWait(outMessage);
		// The loop ends on a reply the filter accepts or on a timeout (null); matching replies
		// before that are kept in arrival order.
		while (msg != null && !matcher.accepts(msg)) {
			if (matcher.matches(msg)) {
				status.add(msg);
			}
			msg = waitForNextReply(outMessage);
		}
		// The accepting reply is kept only if it also matches; after a timeout the list holds what
		// had matched so far.
		if (msg != null && matcher.matches(msg)) {
			status.add(msg);
		}
		return status;
	}

	protected final boolean isErrorStatus(XpressNetMessage msg) {
		// A STATUS reply whose data byte 1 is 0x81 makes the callers resend the request.
		return msg != null && msg.getOpcode() == Opcode.STATUS && msg.getDataByteAt(1) == 0x81;
	}

	/**
	 * Send message and wait for replies.
	 * 
	 * @param outMessage
	 * @param timeout
	 * @return true if the request was accepted
	 */
	public synchronized boolean waitForReply(XpressNetMessage outMessage, int timeout) {
		XpressNetMessage msg;
		do {
			beforeSend(outMessage);
			// Each pass resends the request and starts a new deadline; another pass follows only
			// on the error status.
			long deadline = System.currentTimeMillis() + timeout;
			msg = poll(deadline);
			while (isIntermediateEvent(outMessage, msg)) {
				if (LOG.isLoggable(Level.FINER)) {
					LOG.finer("Intermediate event: " + msg);
				}
				// An intermediate event goes to the event thread and reading continues for the
				// reply within the same deadline.
				enqueue(msg);
				msg = poll(deadline);
			}
		} while (isErrorStatus(msg));
		return checkResult(outMessage, msg);
	}

	protected final boolean checkTimeout(XpressNetMessage outMessage, XpressNetMessage msg) {
		if (msg == null) {
			// no message received because of timeout
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Timeout in response of request: " + outMessage);
			}
			return true;
		}
		if (msg.getOpcode() == Opcode.STATUS && msg.getDataByteAt(1) == 0x81) {
			if (LOG.isLoggable(Level.INFO)) {
				LOG.warning("Unsupported request: " + outMessage);
			}
			return true;
		}
		return false;
	}

	protected final synchronized XpressNetMessage waitForNextReply(XpressNetMessage outMessage) {
		// Fixed 2000 ms deadline for one reply; intermediate events that arrive do not extend it.
		long timeout = System.currentTimeMillis() + 2000;
		XpressNetMessage msg = poll(timeout);
		while (isIntermediateEvent(outMessage, msg)) {
			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("Intermediate event: " + msg);
			}
			enqueue(msg); // to the event thread
			msg = poll(timeout);
		}
		return msg;
	}

	protected final boolean checkResult(XpressNetMessage outMessage, XpressNetMessage msg) {
		if (checkTimeout(outMessage, msg)) {
			return false;
		}
		if (msg.getOpcode() == Opcode.RESULT) {
			// Only a RESULT whose data byte 1 maps to NONE (0x04) counts as success; any other
			// code is logged with its description.
			ErrorCode errorCode = ErrorCode.fromCode(msg.getDataByteAt(1));
			if (errorCode.isNone()) {
				return true;
			}
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning(errorCode.getDescription());
			}
		} else {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Unexpected result: " + msg);
			}
		}
		return false;
	}

	/**
	 * Send message and wait for replies.
	 * 
	 * @param opcode
	 * @param values
	 * @return true if status reply
	 */
	public final boolean sendAndCheck(Opcode opcode, int... values) {
		return sendAndCheckReply(XpressNetMessage.build(opcode, values));
	}

	protected synchronized void beforeSend(XpressNetMessage outMessage) {
		send(outMessage);
	}
	
	protected boolean isIntermediateEvent(XpressNetMessage outMessage, XpressNetMessage msg) {
		// A null message, meaning a timeout, is never an event, so the reading loops stop on it.
		if (msg == null) {
			return false;
		}
		Opcode op = msg.getOpcode();
		switch (op) {
		case STOPPED:
		case SET_LOC_V2:
		case SET_LOC_V1:
		case GET_ACCESSORY2:
		case GET_ACCESSORY3:
		case GET_ACCESSORY4:
		case GET_ACCESSORY5:
		case GET_ACCESSORY6:
		case GET_ACCESSORY7:
		case VENDOR:
		case ZF5_SYSTEM:
			return true;
		case GET_LOCOMOTIVE: {
			int type = msg.getDataByteAt(1);
			// GET_LOCOMOTIVE counts as an event only when data byte 1 is 0x40.
			return type == 0x40;
		}
		case SET_LOCOMOTIVE: {
			int r = msg.getDataByteAt(1) & 0xf0;
			// Events have a high nibble of 1 to 3. Byte 0x25 gives r = 0x20 and is an event; 0x45
			// gives r = 0x40 and is a reply; 0x05 gives r = 0 and is a reply.
			return r != 0x00 && (r & 0xC0) == 0;
		}
		case GET_LOC_V2_AVAILABLE:
		case GET_LOC_V2_OTHER:
			// These are replies only to a GET_LOC_V2 request and events otherwise; the V1 and
			// LOC_INFO cases below follow the same rule.
			return outMessage.getOpcode() != Opcode.GET_LOC_V2;
		case GET_LOC_V1_AVAILABLE:
		case GET_LOC_V1_OTHER:
			return outMessage.getOpcode() != Opcode.GET_LOC_V1;
		case LOC_INFO:
		case ZF5_LOC:
			return outMessage.getOpcode() != Opcode.GET_LOCOMOTIVE;
		case ACCESSORY_INFO:
		case GET_ACCESSORY:
			// Only a reply to a request with another opcode is an event
			return outMessage.getOpcode() != op;
		case STATUS: {
			int cs = msg.getDataByteAt(1);
			// A STATUS whose data byte 1 is below 0x10 is an event; 0x81 and other higher values
			// are handled as replies.
			return (cs >= 0 & cs < 0x10);
		}
		case RESULT:
		case INTERFACE:
		default:
			return false;
		}
	}

	public synchronized XpressNetMessage sendAndWait(XpressNetMessage outMessage) {
		XpressNetMessage msg;
		do {
			msg = sendAndRead(outMessage);
		} while (isErrorStatus(msg));
		// This check only logs, so a null from a timeout still reaches the caller.
		checkTimeout(outMessage, msg);
		return msg;
	}

	public boolean sendAndCheckReply(XpressNetMessage outMessage) {
		return waitForReply(outMessage, 2000);
	}

	protected final synchronized XpressNetMessage sendAndRead(XpressNetMessage outMessage) {
		beforeSend(outMessage);
		return waitForNextReply(outMessage);
	}

	@Override
	protected synchronized XpressNetMessage next() {
		// Plain streams carry no header bytes, so the opcode is read at index 0.
		return reader.readAt(0);
	}

}
