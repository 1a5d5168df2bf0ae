package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * A locomotive driver that talks to XpressNet through a
 * SerialCommandController.
 *
 */
public final class SerialSubModule extends AbstractLocoDriver<SerialCommandController> {

	/**
	 * Creates a new SerialSubModule.
	 * 
	 * @param in the streams to the XpressNet station
	 * @param parent the module this driver belongs to
	 */
	public SerialSubModule(StreamPair in, PollingModule parent) {
		super(in, parent);
	}


	@Override
	protected SerialCommandController createConnection(StreamPair in, ErrorListener errorListener) {
		// Called by the base class; the forwarder holds this driver so every message read comes
		// back through receiveMessage.
		return new ResultForwarder(this, in, errorListener);
	}

}
