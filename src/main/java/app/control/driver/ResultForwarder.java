package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

/**
 * Passes every message read from XpressNet on to its SerialSubModule.
 *
 */
class ResultForwarder extends SerialCommandController {

	final SerialSubModule outer;

	
	/**
	 * Construct one end of a serial interface.
	 * 
	 * @param module the module that receives the messages
	 * @param in the streams to read data from
	 * @param errorListener the receiver of errors
	 */
	ResultForwarder(SerialSubModule module, StreamPair in, ErrorListener errorListener) {
		super(in, errorListener);
		outer = module;
	}


	/**
	 * Registers a message by forwarding it.
	 * 
	 * @param message the message to process
	 */
	@Override
	protected void handleMessage(XpressNetMessage message) {
		// The cast assumes the reader only yields XpressNetMessages; any other type throws
		// ClassCastException.
		forwardResult(message);
	}

	/**
	 * Register a new message by notifying the module.
	 * 
	 * @param message identifies what message it is
	 */
	protected void forwardResult(XpressNetMessage message) {
		outer.handleLocoFunction(message);
	}

}
