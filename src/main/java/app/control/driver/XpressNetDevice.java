/*
 * Communicator for links that frame messages with two header bytes. Each request is preceded by
 * 0xFF 0xFE, and replies are read with their opcode at index 2.
 */
package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import lombok.SneakyThrows;

public abstract class XpressNetDevice extends XpressNetCommunicator {
	
	public XpressNetDevice(StreamPair sp, ErrorListener errorHandler) {
		super(sp, errorHandler);
	}

	@Override
	@SneakyThrows
	protected synchronized void beforeSend(XpressNetMessage outMessage) {
		output.write(0xff);
		output.write(0xfe);
		super.beforeSend(outMessage);
	}

	@Override
	protected boolean isIntermediateEvent(final XpressNetMessage outMessage, XpressNetMessage msg) {
		if (msg != null) {
			int count = msg.getDataOffset();
			if (count == 2) {
				// A message whose header bytes are 0xFF 0xFD is an event whatever its opcode.
				return msg.getRawByteAt(0) == 0xff && msg.getRawByteAt(1) == 0xfd;
			}
		}
		return super.isIntermediateEvent(outMessage, msg);
	}

	
	@Override
	public synchronized boolean sendAndCheckReply(XpressNetMessage outMessage) {
		// Unlike the base version, this uses the fixed 2000 ms reply deadline and resends on the
		// error status before checkResult judges the reply.
		final XpressNetMessage msg = sendAndWait(outMessage);
		return checkResult(outMessage, msg);
	}
	
	@Override
	protected synchronized XpressNetMessage next() {
		return reader.readAt(2);
	}

}
