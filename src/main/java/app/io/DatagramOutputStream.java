package app.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import static java.lang.System.arraycopy;

/**
 * Bytes are buffered until flush, which sends them as one datagram.
 */
final public class DatagramOutputStream extends OutputStream {

	private byte[] data;
	private int count;

	private final DatagramPacket packet;
	private final DatagramSocket socket;

	/**
	 * Collects written bytes and sends them as one packet on each flush.
	 *
	 * @param socket the socket used for sending
	 * @param host address of the server
	 * @param port UDP port of the server
	 * @param bufSize initial buffer length
	 */
	public DatagramOutputStream(final DatagramSocket socket, final InetAddress host, final int port, int bufSize) {
		this.socket = socket;
		data = new byte[bufSize];
		// The packet's data is set again on every flush, since ensureCapacity may replace the
		// array.
		packet = new DatagramPacket(data, bufSize, host, port);
	}

	private void checkOpen() throws EOFException {
		if (socket.isClosed()) throw new EOFException("Datagram socket closed");
	}

	private void ensureCapacity(final int mark) {
		if (mark <= data.length) return;
		int newCount = Math.max(data.length, 1);
		// The length doubles until the mark fits; for example, length 512 and mark 1500 give 2048.
		do newCount <<= 1; while (mark > newCount);
		// With nothing buffered, there is nothing to copy.
		if (count == 0)
			data = new byte[newCount];
		else {
			final byte[] newData = new byte[newCount];
			arraycopy(data, 0, newData, 0, count);
			data = newData;
		}
	}

	@Override
	public final void close() { socket.close(); }

	@Override
	public final void flush() throws IOException {
		checkOpen();
		packet.setData(data, 0, count);
		socket.send(packet);
		// count is reset only after a successful send, so a failed send keeps the buffered bytes.
		count = 0;
	}

	@Override
	public final void write(final int v) throws EOFException {
		checkOpen();
		ensureCapacity(count + 1);
		data[count++] = (byte)v;
	}

	@Override
	public final void write(final byte[] buf, final int ofs, final int len) throws EOFException {
		checkOpen();
		ensureCapacity(count + len);
		arraycopy(buf, ofs, data, count, len);
		count += len;
	}

} // end of DatagramOutputStream
