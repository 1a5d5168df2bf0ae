/*
 * Manages one socket's life for a network backend. Connect closes any active session, opens a
 * fresh socket to the stored host and port through the subclass's createSocket, installs the
 * resulting session, and then runs the base connect. Shutdown runs the base shutdown and then
 * always closes the socket, even if that step throws. The local port can change at any time and
 * takes effect at the next connect.
 */
package app.control;

import app.discovery.HostAddress;
import app.discovery.HostPort;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A class that handles common tasks of network socket backends such as port
 * switching and reconnects.
 */
public abstract class AbstractNetworkSocket extends NetworkEndpoint {

  private final int bufferSize;
  private volatile int localPort;

  protected AbstractNetworkSocket(int bufferSize, String host, int port, int localPort,
      int timeout) {
    super(host, port, timeout);
    this.bufferSize = bufferSize;
    this.localPort = localPort;
  }

  @Override
  public final void disconnectPort() throws IOException {
    // Shuts down quietly when the socket is already closed.
    shutdown(!isSocketOpen());
  }

  @Override
  public final void connect() throws IOException {
    if (isActive())
      disconnectPort();
    openSocket();
    super.connect();
  }

  @Override
  public final void shutdown(boolean quiet) throws IOException {
    try {
      super.shutdown(quiet);
    } finally {
      closeSocket();
    }
  }

  private void openSocket() throws IOException {
    HostPort nodes = closeFallback();
    HostAddress address = HostAddress.of(nodes.getHost());
    // A null from HostAddress.of for the stored host aborts the connect with an IOException before
    // any socket is created.
    if (address == null)
      throw new IOException("No network address specified");
    InetAddress remote = address.getAddress();
    ProtocolSession socket = createSocket(getBufferSize(), remote, nodes.getPort(), getLocalPort());
    setActive(socket);
  }

  protected abstract ProtocolSession createSocket(int bufferSize, InetAddress remote, int port,
      int localPort) throws SocketException;

  protected abstract boolean isSocketOpen();

  protected abstract void closeSocket();

  public final int getLocalPort() {
    return localPort;
  }

  public final void setLocalPort(int localPort) {
    this.localPort = localPort;
  }

  public final int getBufferSize() {
    return bufferSize;
  }

}
