package app.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Buffered reader of datagrams received on a socket. Packets from sources that are not
 * accepted are dropped, and the payload can be processed by a filter before buffering.
 */
public abstract class AbstractDatagramInputStream<S extends DatagramSocket> extends BufferedStreamReader {

	private final S socket;
	private final DatagramPacket packet;

	private final PayloadFilter filter;

	/**
	 * A reader with a filter that can manipulate the payload of a received packet. Only applied to an accepted packet
	 * if the instance is not {@code null}, otherwise works as a standard buffered reader.
	 *
	 * @param socket the open connection
	 * @param priority size of the buffer for one received packet
	 * @param bufSize initial size of the internal buffer
	 * @param filter extra processing function
	 * @param origin description of the datagram source
	 */
	protected AbstractDatagramInputStream(final S socket, final int priority, final int bufSize, final PayloadFilter filter, final String origin) {
		super(priority, bufSize, origin);
		this.socket = socket;
		this.filter = filter;
		// This is a placeholder array; fill sets the real buffer before every receive.
		packet = new DatagramPacket(new byte[8], 8);
	}

	@Override
	protected final int fill(byte[] buf) throws IOException {
		int ofs;
		if (filter != null)
			ofs = filter.offset();
		else ofs = 0;
		// The payload lands after the filter's reserved bytes.
		packet.setData(buf, ofs, buf.length-ofs);
		// Blocks until a packet arrives; a failure here ends the reading loop.
		this.socket.receive(packet);
		// A rejected packet returns 0 and nothing is appended. Bytes are appended from index 0, so
		// a filter's returned length must count its reserved bytes too.
		return accepts(packet.getAddress()) ? filter != null ? filter.filter(buf, packet.getLength())
		                                                     : packet.getLength()
		                                    : 0;
	}

	protected void closeSocket(final S socket) { socket.close(); }

	/**
	* @param address the source of the packet
	* @return {@code true} for a permitted source
	*/
	protected abstract boolean accepts(InetAddress address);

	@Override
	public final void close() throws IOException {
		super.close();
		// Closing the socket makes a pending receive throw.
		closeSocket(socket);
	}

}
