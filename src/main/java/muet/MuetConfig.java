/*
 * Settings for the Müt interface with a bus count that defaults to 1. createInterface turns the
 * bus array and the accessory bus into the feedback address range of a new MuetController.
 */
package muet;

import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.StreamPair;
import extended.slx.ExtendedSlxConfig;

public final class MuetConfig extends ExtendedSlxConfig {

	public MuetConfig(BaseConnection delegate) {
		super(delegate);
	}

	private static int computeAddress(int srcBus, int... busses) {
		int remoteAddress = 0;
		int busCount = busses.length;
		// Example: busses {5, 7} with srcBus 1 give (7 - 1) * 8 = 48, and srcBus 2 is out of
		// range, so it becomes 1 and the result is 8000 + 48 = 8048.
		if (srcBus < 0 || srcBus >= busCount) {
			srcBus = busCount - 1;
			remoteAddress = 8000 * srcBus;
		}
		int destBus = busses[srcBus];
		remoteAddress += (destBus - 1) * 8;
		return remoteAddress;
	}

	@Override
	public MuetController createInterface(StreamPair streams) {
		int[] busses = createBusArray(getBusCount());
		int accessoryBus = getListener();
		int remoteAddress = computeAddress(accessoryBus, busses);
		int localAddress = busses[0] - 1;
		return new MuetController(streams, this, localAddress, remoteAddress, busses);
	}

	public final void setBusCount(int value) {
		setIntValue(ConfigKey.BUS_COUNT, value, 1);
	}

	public final int getBusCount() {
		return getIntValue(ConfigKey.BUS_COUNT, 1);
	}
}
