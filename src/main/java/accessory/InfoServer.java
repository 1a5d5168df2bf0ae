/*
 * Runs a TCP server that adds each accepted socket as a ClientHandler, and an optional UDP
 * responder that answers info requests with a probe packet built from the server's PeerInfo. start
 * launches a Server Accept thread and, only if a datagram socket exists, a Server Info thread.
 * acceptConnections and serveInfoRequests loop while the volatile running flag is set. stop clears
 * that flag and closes both sockets, which makes any waiting accept or receive fail, then closes
 * and drops every client. broadcast sends a message to each client that is still connected.
 */
package accessory;

import app.adapter.ItemWriter;
import app.cache.AbstractImageLoader;
import app.discovery.DiscoveredPeer;
import app.discovery.HasPort;
import app.discovery.PeerInfo;
import app.discovery.PeerInfoProvider;
import app.io.BinaryReader;
import app.map.item.Switchboard;
import app.message.bytes.BinaryMessage;
import app.util.ImmutableSet;
import app.util.SynchronizedList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class InfoServer extends TrackController {

	private static Logger log = Logger.getLogger(InfoServer.class.getName());

	/**
	 * Shared by acceptConnections, broadcast, removeClient and stop, so it is a synchronized list,
	 * and getClients returns a snapshot of it.
	 */
	private final SynchronizedList<ClientHandler> clients = SynchronizedList.empty();

	/**
	 * Volatile so the accept and info loops see the write made by stop without locking.
	 */
	private volatile boolean running = true;

	private final StateBroadcaster clientManager;
	/**
	 * A single writer with size 1024, shared with the broadcaster created in the constructor.
	 */
	private final ItemWriter buffer = new ItemWriter(1024, AbstractImageLoader.getInstance(), true);

	private final HasPort infoConfig;

	private final PeerInfo infoCodec;

	private final ServerSocket serverSocket;

	private final DatagramSocket infoSocket;

	public InfoServer(final BaseController host, final PortListeners ports) {
		super(host);
		this.clientManager = new InfoServerBroadcaster(this, host, buffer);
		this.infoConfig = ports.getInfo();
		this.infoCodec = PeerInfo.of(ports.getName());
		this.serverSocket = ports.getServerSocket();
		this.infoSocket = ports.getDatagramSocket();
		if (log.isLoggable(Level.CONFIG)) {
			log.config("Server listening on port " + ports.getPort());
		}
	}

	private PeerInfo decodeInfoPacket(final DatagramPacket p) {
		final int len = p.getLength();
		// An empty datagram yields null, so no reply is sent for it.
		if (len == 0) {
			return null;
		}
		// Only the received bytes are decoded, starting at the packet's offset and running for its
		// length.
		final ByteArrayInputStream in = new ByteArrayInputStream(p.getData(), p.getOffset(), len);
		return new BinaryReader(in).readEntry();
	}

	@Override
	public void stop() {
		super.stop();
		// Cleared before the sockets close, so the loops stop once the close makes accept or
		// receive fail.
		running = false;
		final DatagramSocket socket = this.infoSocket;
		if (socket != null) {
			socket.close();
		}
		for (ClientHandler h : clients) {
			h.close();
		}
		try {
			serverSocket.close();
		} catch (final IOException e) {
			logSevere("Could not close server socket! " + e);
		}
		clients.clear();
		refreshView();
	}

	@Override
	protected void onLayoutChanged(final Switchboard oldBoard) {
		if (!getClients().isEmpty()) {
			getClientManager().sendSwitchboard(oldBoard);
		}
	}

	public void removeClient(final ClientHandler handler) {
		// The client manager is flushed when remove returns 0.
		if (clients.remove(handler) == 0) {
			clientManager.flush();
		}
		refreshView();
	}

	void broadcast(final BinaryMessage msg) {
		for (ClientHandler h : clients) {
			h.sendIfConnected(msg);
		}
	}

	public void logSevere(final String msg) {
		log.severe(msg);
	}

	public void logWarning(final String msg) {
		log.warning(msg);
	}

	@Override
	public void start() {
		if (infoSocket != null) {
			new Thread(new FlushTask(this), "Server Info").start();
		}
		new Thread(new ReleaseTask(this), "Server Accept").start();
		super.start();
		refreshView();
	}

	void acceptConnections() {
		// A closed server socket keeps this default message and only other I/O errors replace it.
		// Leaving the loop because running became false returns without logging.
		String errorMessage = "Not listening anymore on connections.";
		try {
			while (running) {
				final Socket socket = serverSocket.accept();
				final ClientHandler client = new ClientHandler(this, socket);
				clients.add(client);
			}
			return;
		} catch (final SocketException e) {
			// thrown when the server socket is closed
		} catch (final IOException e) {
			errorMessage = "Error in accepting connections: " + e;
		}
		logWarning(errorMessage);
	}

	void serveInfoRequests() {
		// A datagram longer than 1024 bytes is truncated to the buffer by receive.
		final byte[] data = new byte[1024];
		final DatagramPacket pin = new DatagramPacket(data, data.length);
		// The reply packet is built once and reused, and only its destination changes per request.
		final DatagramPacket pout = DiscoveredPeer.buildProbePacket(infoCodec);
		while (running) {
			try {
				infoSocket.receive(pin);
				final PeerInfo info = decodeInfoPacket(pin);
				if (info != null) {
					if (log.isLoggable(Level.FINE)) {
						log.info("Info request from " + info);
					}
					pout.setSocketAddress(pin.getSocketAddress());
					infoSocket.send(pout);
				}
			} catch (final IOException e) {
				// The error is logged and the loop goes on while running is set.
				logWarning("Error while handling info request: " + e);
			}
			// receive shrinks the packet length to the last datagram, so the length is reset to
			// the full buffer before the next receive.
			pin.setLength(pin.getData().length);
		}
	}

	public ImmutableSet<? extends PeerInfoProvider> getClients() {
		return clients.snapshot();
	}

	public ItemWriter getBuffer() {
		return buffer;
	}

	public StateBroadcaster getClientManager() {
		return clientManager;
	}

	public PeerInfo getInfoCodec() {
		return infoCodec;
	}

	public boolean hasClients() {
		return !getClients().isEmpty();
	}

	void refreshView() {
		// Refreshes the layout's views (notifyListeners); the interfaces stay connected when a client
		// comes or goes.
		getController().notifyListeners();
	}

}
