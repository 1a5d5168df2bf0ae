/*
 * Opens a control link over a TCP socket, buffering both directions with the sizes given at
 * construction. openSocket gets host and port from closeFallback, resolves the host and connects
 * with getTimeout as the limit. It then builds a socket stream pair, asks the response handler for
 * a session, records the socket and calls setActive. connect drops an active link first. shutdown
 * closes the socket after the inherited shutdown, even when that throws. The socket field is
 * guarded by this object's lock.
 */
package app.control;

import app.discovery.HostAddress;
import app.discovery.HostPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Abstract implementation of a network connection.
 */
public abstract class NetworkConnection extends NetworkEndpoint {
	private static Logger logger = Logger.getLogger(NetworkConnection.class
			.getName());
	private final int outputBufferSize;
	private final int inputBufferSize;
	private Socket socket;
	/**
	 * Constructor for child classes.
	 * 
	 * @param port
	 *            the IP port number
	 */
	protected NetworkConnection(final int port) {
		// Uses 1024-byte buffers in both directions and an empty host string, with the given port.
		this(1024, 1024, "", port);
	}
	protected NetworkConnection(final int outputBufferSize,
			final int inputBufferSize, final String host, final int port) {
		super(host, port, 2000);
		this.outputBufferSize = outputBufferSize;
		this.inputBufferSize = inputBufferSize;
	}
	private void openSocket() throws IOException {
		final HostPort host = closeFallback();
		final int timeout = getTimeout();
		final HostAddress address = HostAddress.of(host.getHost());
		if (address == null) {
			throw new IOException("No network address specified");
		}
		final InetAddress ip = address.getAddress();
		final int port = host.getPort();
		final Socket socket;
		try {
			final InetSocketAddress socketAddress = new InetSocketAddress(ip,
					port);
			socket = new Socket();
			socket.connect(socketAddress, timeout);
		} catch (final IOException e) {
			throw new IOException("Could not reach network address '"
					+ address.getName() + "' on port " + port);
		}
		final StreamPair channel = StreamPair.createForSocket(socket,
				outputBufferSize, inputBufferSize);
		final ProtocolSession protocol = getResponseHandler().createInterface(
				channel);
		synchronized (this) {
			this.socket = socket;
		}
		setActive(protocol);
	}
	private synchronized void closeSocket() throws IOException {
		final Socket socket = this.socket;
		if (socket != null) {
			socket.close();
			this.socket = null;
			logger.fine("Socket closed");
		}
	}
	@Override
	public final void disconnectPort() throws IOException {
		shutdown(!isOpen());
	}
	@Override
	public final void connect() throws IOException {
		if (isActive()) {
			disconnectPort();
		}
		openSocket();
		super.connect();
	}
	@Override
	public final void shutdown(final boolean disconnect) throws IOException {
		try {
			super.shutdown(disconnect);
		} finally {
			closeSocket();
		}
	}
	protected final synchronized boolean isOpen() {
		return socket != null;
	}
}
