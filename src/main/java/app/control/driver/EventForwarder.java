package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

/**
 * Passes every message read from XpressNet on to its S88Controller.
 *
 */
class EventForwarder extends XpressNetCommunicator {

	final S88Controller controller;

	
	/**
	 * Construct one end of a serial interface.
	 * 
	 * @param controller the controller that receives the messages
	 * @param in the streams to read data from
	 * @param errorMaster the receiver of errors
	 */
	EventForwarder(S88Controller controller, StreamPair in, ErrorListener errorMaster) {
		super(in, errorMaster);
		this.controller = controller;
	}


	/**
	 * Registers a message by forwarding it.
	 * 
	 * @param message the message to process
	 */
	@Override
	protected void handleMessage(XpressNetMessage message) {
		forwardEvent(message);
	}

	/**
	 * Register a new message by notifying the controller.
	 * 
	 * @param message identifies what message it is
	 */
	protected void forwardEvent(XpressNetMessage message) {
		controller.handleMessage(message);
	}

}
