/*
 * Presents a VirtualPort as an OutputStream; close, flush and bulk writes go to the port, and
 * single-byte writes reuse one shared one-byte array.
 */
package nl.gallafen.communication.serial.network;

import java.io.OutputStream;

public final class NetworkOutputStream extends OutputStream {
	private final byte[] singleByte = new byte[1];
	private final VirtualPort connection;

	public NetworkOutputStream(VirtualPort connection) {
		this.connection = connection;
	}

	@Override
	public void close() {
		connection.close();
	}

	@Override
	public void flush() {
		connection.flush();
	}

	@Override
	public void write(int value) {
		// The cast keeps only the low 8 bits, so 0x1FF is written as 0xFF.
		singleByte[0] = (byte) value;
		write(singleByte, 0, 1);
	}

	@Override
	public void write(byte[] data, int offset, int len) {
		connection.write(data, offset, len);
	}
}
