/*
 * Configuration of a DSI2 interface that stores the system number under ConfigKey.DEVICE_NUMBER
 * and creates a CommandStation session for a pair of streams. It claims every control type and
 * leaves to each command whether a module serves it.
 */
package app.control.station;

import app.control.AbstractDecoderConfig;
import app.control.BaseConnection;
import app.control.ConfigKey;
import app.control.ProtocolSession;
import app.control.StreamPair;
import app.railway.control.ControlType;

/**
 * Settings of a DSI2 interface: the system (device) number whose modules are used, 0 for all, and
 * the start of the long locomotive addresses. Each session is a {@link CommandStation}.
 */
public final class Dsi2Device extends AbstractDecoderConfig {

	public Dsi2Device(BaseConnection connection) {
		super(connection);
	}

	@Override
	public ProtocolSession createInterface(StreamPair streams) {
		return new CommandStation(streams, this);
	}

	@Override
	public boolean hasControlType(ControlType type) {
		// The station's modules decide what is served; each command gives up without a module.
		return true;
	}

	/** The system number the session talks to; 0 queries and accepts every system. */
	public int getListener() {
		return getIntValue(ConfigKey.DEVICE_NUMBER, 0);
	}

	public void setDeviceNumber(int value) {
		// Stored with default 0, the same default getListener reads back, so unset means every
		// system.
		setIntValue(ConfigKey.DEVICE_NUMBER, value, 0);
	}
}
