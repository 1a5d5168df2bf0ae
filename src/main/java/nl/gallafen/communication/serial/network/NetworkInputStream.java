/*
 * Presents a VirtualPort as an InputStream; every call goes to the port, and single-byte reads go
 * through the bulk read using one shared one-byte array.
 */
package nl.gallafen.communication.serial.network;

import java.io.InputStream;

public final class NetworkInputStream extends InputStream {
	private final byte[] singleByte = new byte[1];
	private final VirtualPort connection;

	public NetworkInputStream(VirtualPort connection) {
		this.connection = connection;
	}

	@Override
	public int available() {
		return connection.available();
	}

	@Override
	public void close() {
		connection.close();
	}

	@Override
	public int read() {
		// A count of zero or less becomes -1; otherwise the byte is masked, so a received 0xFF
		// returns 255, not -1.
		return read(singleByte, 0, 1) <= 0 ? -1 : singleByte[0] & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int len) {
		return connection.read(buffer, offset, len);
	}
}
