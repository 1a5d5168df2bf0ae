/*
 * Immutable holder of a protocol id, a version number and a DecoderProtocol, usable where a
 * SessionMarker is expected; it has no behaviour beyond its getters.
 */
package app.control.driver;

import app.control.SessionMarker;
import train.net.protocol.DecoderProtocol;

final class ProtocolConfig implements SessionMarker {
	private final int protocolId;

	private final int version;
	
	private final DecoderProtocol protocol;

	public ProtocolConfig(int protocolId, int version, DecoderProtocol protocol) {
		super();
		this.protocolId = protocolId;
		this.version = version;
		this.protocol = protocol;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public int getVersion() {
		return version;
	}

	public DecoderProtocol getProtocol() {
		return protocol;
	}
}
