/*
 * Connects a backend to a multicast group. Connect drops any active session, builds a send socket
 * (optionally tied to a named network interface) and a receive stream for the group and port,
 * pairs them into a protocol session from the response handler and activates it. The two streams
 * are shared state guarded by the object lock, and the connection counts as open only while both
 * are set. Shutdown closes them after the base shutdown, sender first, even if the base shutdown
 * throws.
 */
package app.control;

import app.discovery.HostAddress;
import app.discovery.HostPort;
import app.io.DatagramOutputStream;
import app.io.MulticastInputStream;
import app.io.PayloadFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.logging.Logger;

/**
 * A class that implements multicasting.
 */
public abstract class MulticastConnection extends NetworkEndpoint {

  private static Logger logger = Logger.getLogger(AbstractNetworkSocket.class.getName());

  private final int bufferSize;
  private final PayloadFilter codec;

  private OutputStream sendStream;
  private InputStream receiveStream;

  protected MulticastConnection(int bufferSize, PayloadFilter codec, String host, int port,
      int timeout) {
    super(host, port, timeout);
    this.bufferSize = bufferSize;
    this.codec = codec;
  }

  protected MulticastConnection(int port, int timeout) {
    this(1024, null, "224.0.0.1", port, timeout);
  }

  @Override
  public final void disconnectPort() throws IOException {
    // Shuts down quietly when either stream is already gone.
    shutdown(!isOpen());
  }

  @Override
  public final void connect() throws IOException {
    if (isActive())
      disconnectPort();
    openSockets();
    super.connect();
  }

  @Override
  public final void shutdown(boolean quiet) throws IOException {
    try {
      super.shutdown(quiet);
    } finally {
      closeAll();
    }
  }

  private synchronized void closeAll() throws IOException {
    closeSender();
    closeReceiver();
  }

  private synchronized void closeReceiver() throws IOException {
    if (receiveStream != null) {
      receiveStream.close();
      receiveStream = null;
      logger.fine("Receive socket closed");
    }
  }

  private synchronized void closeSender() throws IOException {
    if (sendStream != null) {
      sendStream.close();
      sendStream = null;
      logger.fine("Send socket closed");
    }
  }

  private void openSockets() throws IOException {
    HostPort nodes = closeFallback();
    HostAddress address = HostAddress.of(nodes.getHost());
    if (address == null)
      throw new IOException("No network address specified");
    @SuppressWarnings("resource")
    MulticastSocket sendSocket = new MulticastSocket();
    // The host-port suffix names the network interface, and an empty suffix leaves the system
    // default. If the name is not found, nif stays null and no interface is set. A SocketException
    // is passed to notifyOwnerChanged and the connect goes on without an interface.
    String netif = nodes.getSuffix();
    NetworkInterface nif = null;
    if (!netif.isEmpty()) {
      try {
        nif = NetworkInterface.getByName(netif);
        if (nif != null)
          sendSocket.setNetworkInterface(nif);
      } catch (SocketException e) {
        notifyOwnerChanged(e.getLocalizedMessage());
      }
    }
    InetAddress remote = address.getAddress();
    int port = nodes.getPort();
    DatagramOutputStream output = new DatagramOutputStream(sendSocket, remote, port, bufferSize);
    // The receiver gets the same interface as the sender, which may be null.
    MulticastInputStream payload = new MulticastInputStream(remote, nif, port, bufferSize, codec);
    StreamPair io = StreamPair.create(output, payload);
    // Both streams are stored in one locked block, so isOpen never sees one set without the other.
    synchronized (this) {
      this.sendStream = output;
      this.receiveStream = payload;
    }
    ProtocolSession socket = getResponseHandler().createInterface(io);
    setActive(socket);
  }

  protected final synchronized boolean isOpen() {
    return receiveStream != null && sendStream != null;
  }

}
