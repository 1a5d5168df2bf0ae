/*
 * Timed reply receiver that routes every received EsuMessage to its EcosController's
 * handleMessage. The protected dispatchReply is the single step between receipt and the
 * controller, and overriding it changes where replies go.
 */
package app.convert;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

class ReplyDispatcher extends TimedReplyReceiver {

	final EcosController owner;

	ReplyDispatcher(EcosController owner, StreamPair streams, ErrorListener listener) {
		super(streams, listener);
		this.owner = owner;
	}

	@Override
	protected void handleMessage(EsuMessage message) {
		dispatchReply(message);
	}

	protected void dispatchReply(EsuMessage reply) {
		owner.handleMessage(reply);
	}
}
