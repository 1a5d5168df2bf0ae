/*
 * Connection settings for an MX1 line: createInterface builds a new Mx1Session over the given
 * streams with these settings on each call, and every control type is accepted.
 */
package app.feedback;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

/**
 * Settings of an MX1 connection; each opened line gets an Mx1Session.
 */
public final class SessionOptions extends AbstractDecoderConfig {

	public SessionOptions(final BaseConnection parent) {
		super(parent);
	}

	@Override
	public ProtocolSession createInterface(final StreamPair io) {
		return new Mx1Session(io, this);
	}

	@Override
	public boolean hasControlType(final ControlType type) {
		return true;
	}

	/**
	 * Interval in ms of the session's refresh of the station state; 0 switches it off.
	 */
	public int getRefreshInterval() {
		// Stored under REFRESH_TIMEOUT and reads 0 when unset.
		return getIntValue(ConfigKey.REFRESH_TIMEOUT, 0);
	}

	public void setRefreshInterval(final int value) {
		setIntValue(ConfigKey.REFRESH_TIMEOUT, value, 0);
	}
}
