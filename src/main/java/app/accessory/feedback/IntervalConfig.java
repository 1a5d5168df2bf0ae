/*
 * Decoder configuration holding a transmission interval, with a default chosen by the subclass.
 */
package app.accessory.feedback;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.DecoderController;

public abstract class IntervalConfig extends DecoderController {

	private final int defaultValue;


	protected IntervalConfig(BaseConnection device, int defaultValue) {
		super(device);
		this.defaultValue = defaultValue;
	}


	public final void setTransmissionInterval(int value) {
		setIntValue(ConfigKey.TRANSMISSION_INTERVAL, value, defaultValue);
	}


	/**
	 * Returns the transmission interval, falling back to the constructor's default.
	 */
	public final int getListener() {
		return getIntValue(ConfigKey.TRANSMISSION_INTERVAL, defaultValue);
	}

}
