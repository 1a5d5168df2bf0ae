/*
 * Hands each received PM32 message to the owning controller's dispatch, on whatever thread the
 * base protocol calls handleMessage.
 */
package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Forwards the received PM32 messages to the controller.
 */
class PM32Forwarder extends PM32BaseProtocol {

	final PM32Controller owner;

	PM32Forwarder(PM32Controller owner, StreamPair streams, ErrorListener listener, int interval, boolean sendTwice) {
		super(streams, listener, interval, sendTwice);
		this.owner = owner;
	}

	@Override
	protected void handleMessage(PM32Message message) {
		owner.dispatch(message);
	}
}
