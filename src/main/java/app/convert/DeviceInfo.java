/*
 * Holds a device's identifier and its protocol, application and hardware versions, all set once in
 * the constructor. The protocol version has no getter and is only shown by toString, which joins
 * the fields as id, protocol=..., application=..., hardware=....
 */
package app.convert;

import app.project.Version;

public final class DeviceInfo {

	private final String name;
	private final Version protocol;
	private final Version application;
	private final Version hardware;

	public DeviceInfo(String deviceId, Version protocol, Version application, Version hardware) {
		this.name = deviceId;
		this.protocol = protocol;
		this.application = application;
		this.hardware = hardware;
	}

	public Version getApplication() {
		return application;
	}

	public Version getHardware() {
		return hardware;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name
				+ ", protocol=" + protocol
				+ ", application=" + application
				+ ", hardware=" + hardware;
	}
}
