package c.a.m.d.got;

import app.control.DeviceType;
import app.control.NetworkConnection;

/**
 * The network connection to a Games on Track module.
 */
public final class GotModule extends NetworkConnection {

	final private GotInterface feedbackInterface;

	
	/**
	 * Create a new GotModule.
	 */
	public GotModule() {
		super(29910);
		// One interface is created with the module and returned on every call to
		// getResponseHandler.
		feedbackInterface = new GotInterface(this);
	}

	@Override
	public GotInterface getResponseHandler() {
		return feedbackInterface;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.GOT;
	}

}
