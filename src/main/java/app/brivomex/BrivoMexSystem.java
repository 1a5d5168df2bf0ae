/*
 * Multicast BrivoMex connection reported as BRIVOMEX_MC, whose response handler is one
 * BrivoMexFeatures in the default echo mode with new functions off.
 */
package app.brivomex;

import app.control.DeviceType;
import app.control.MulticastConnection;

public final class BrivoMexSystem extends MulticastConnection implements BrivoMexSession {
	private final BrivoMexFeatures features = new BrivoMexFeatures(this, false);

	public BrivoMexSystem() {
		super(1235, 2000);
	}

	@Override
	public final BrivoMexFeatures getResponseHandler() {
		return this.features;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.BRIVOMEX_MC;
	}
}
