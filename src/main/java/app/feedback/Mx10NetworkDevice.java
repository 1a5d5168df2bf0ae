/*
 * Datagram-based device whose config is built with the network flag set, reporting the network
 * device type for the life of the instance.
 */
package app.feedback;

import app.control.DatagramConnection;
import app.control.DeviceType;

/**
 * Represents an Mx10.
 *
 */
public final class Mx10NetworkDevice extends DatagramConnection implements Mx10Variant{

	private final Mx10Config protocol = new Mx10Config(this,true);

	/**
	 * Creates a new instance.
	 */
	public Mx10NetworkDevice() {

		super(1024, null, "", 14520, 14521, 2000);
	}

	@Override
	public Mx10Config getResponseHandler() {

		return protocol;
	}

	@Override
	public DeviceType getType() {

		return DeviceType.MX10N;
	}
}
