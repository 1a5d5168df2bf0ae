/*
 * Base settings shared by bus interfaces: they store the accessory and feedback bus indexes under
 * two config keys, each defaulting to 0. getListener returns the accessory bus and getCurrentState
 * the feedback bus, which MuetController reads as its main and default bus.
 */
package muet;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.accessory.AcceptingBase;

public abstract class BusSettings extends AcceptingBase {

	public BusSettings(BaseConnection delegate) {
		super(delegate);
	}

	public final void setAccessoryBus(int value) {
		setIntValue(ConfigKey.ACCESSORY_BUS, value, 0);
	}

	public final void setFeedbackBus(int value) {
		setIntValue(ConfigKey.FEEDBACK_BUS, value, 0);
	}

	/**
	 * @return the configured accessory bus index
	 */
	public final int getListener() {
		return getIntValue(ConfigKey.ACCESSORY_BUS, 0);
	}

	/**
	 * @return the configured feedback bus index
	 */
	public final int getCurrentState() {
		return getIntValue(ConfigKey.FEEDBACK_BUS, 0);
	}
}
