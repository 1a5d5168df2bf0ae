/*
 * ECOS-type protocol station that creates one ByteStreamHandler bound to itself and returns that
 * handler as its response handler.
 */
package app.convert;

import app.control.DeviceType;

final public class EcosConnection extends ProtocolStation {

	private final ByteStreamHandler reader;

	public EcosConnection() {
		reader = new ByteStreamHandler(this);
	}

	@Override
	public ByteStreamHandler getResponseHandler() {
		return reader;
	}

	@Override
	public DeviceType getType() {
		return DeviceType.ECOS;
	}
}
