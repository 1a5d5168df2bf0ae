/*
 * Receives XpressNet messages on its own connection and passes each one, unchanged, to
 * handleLocoFunction of the Z21Controller given at construction.
 */
package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

class ForwardingHandler extends XbusConnection {

	final Z21Controller target;

	ForwardingHandler(Z21Controller target, StreamPair sp, ErrorListener errorHandler) {
		super(sp, errorHandler);
		this.target = target;
	}

	@Override
	protected void handleMessage(XpressNetMessage next) {
		final XpressNetMessage msg = next;
		forward(msg);
	}

	protected void forward(XpressNetMessage msg) {
		target.handleLocoFunction(msg);
	}

}
