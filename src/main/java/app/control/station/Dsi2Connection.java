/*
 * Network connection of type DSI2 that owns one Dsi2Device, created together with the connection
 * and returned as its response handler.
 */
package app.control.station;

import app.control.DeviceType;
import app.control.NetworkConnection;

/**
 * DSI2 interface reached over TCP. There is no standard port: the project's socket element gives
 * host and port.
 */
public final class Dsi2Connection extends NetworkConnection {

	private final Dsi2Device settings;

	public Dsi2Connection() {
		super(0);
		settings = new Dsi2Device(this);
	}

	@Override
	public Dsi2Device getResponseHandler() {
		return settings;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.DSI2;
	}
}
