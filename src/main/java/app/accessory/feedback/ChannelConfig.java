/*
 * Adds channel and maximum-queue-count settings to the interval configuration, with a default
 * transmission interval of 20.
 */
package app.accessory.feedback;

import app.control.BaseConnection;
import app.control.ConfigKey;

public abstract class ChannelConfig extends IntervalConfig {

	public ChannelConfig(BaseConnection device) {
		this(device, 20);
	}

	protected ChannelConfig(BaseConnection device, int defInterval) {
		super(device, defInterval);
	}


	public final void setChannel(int value) {
		// -1 is the fallback channel; callers check for a negative value to tell that no channel
		// is set.
		setIntValue(ConfigKey.CHANNEL, value, -1);
	}


	public final void setMaximumQueueCount(int value) {
		setIntValue(ConfigKey.MAXIMUM_QUEUE_COUNT, value, 0);
	}



	/**
	 * Reads the channel setting, not a runtime state, and returns -1 when it is unset.
	 */
	public final int getCurrentState() {
		return getIntValue(ConfigKey.CHANNEL, -1);
	}



	public final int getMaximumQueueCount() {
		return getIntValue(ConfigKey.MAXIMUM_QUEUE_COUNT, 0);
	}


}
