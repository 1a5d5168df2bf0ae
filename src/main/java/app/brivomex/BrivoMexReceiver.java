package app.brivomex;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

/**
 * Een ontvanger die de ontvangen BrivoMex-berichten doorgeeft aan de controller.
 */
class BrivoMexReceiver extends BrivoMexTrafficController {
	// ======================================================================
	// Instance variables
	final BrivoMexController handler;

	// ======================================================================
	// Constructors

	BrivoMexReceiver(BrivoMexController handler, StreamPair streams, ErrorListener listener, BrivoMexEchoMode echoMode) {
		super(streams, listener, echoMode);
		this.handler = handler;
	}

	// ======================================================================
	// Methods
	@Override
	protected void handleMessage(BrivoMexMessage message) {
		// The cast needs every received message to be a BrivoMexMessage; any other type throws
		// ClassCastException.
		BrivoMexMessage locoMessage = message;
		dispatch(locoMessage);
	}

	/**
	 * Subclasses can override this to intercept messages before the controller gets them.
	 */
	protected void dispatch(BrivoMexMessage message) {
		handler.handleMessage(message);
	}
	
}
