/*
 * Receives datagrams from a multicast group. The socket is bound to the port, optionally pinned to
 * an interface, and joined to the group before the superclass takes it. Closing leaves the group
 * again, and every sender is accepted.
 */
package app.io;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.logging.Logger;

public final class MulticastInputStream extends AbstractDatagramInputStream<MulticastSocket> {
  private static Logger LOG4 = Logger.getLogger(MulticastSocket.class.getName());

  private final InetAddress groupAddress;

  public MulticastInputStream(InetAddress groupAddress, NetworkInterface iface, int port,
      int bufferSize, PayloadFilter filter) throws IOException {
    super(openSocket(groupAddress, iface, port), bufferSize, bufferSize, filter,
        "Multicast input stream");

    this.groupAddress = groupAddress;
  }

  /**
   * Static so it can run inside the super call, which must come first in the constructor.
   */
  private static MulticastSocket openSocket(InetAddress groupAddress, NetworkInterface iface,
      int port) throws IOException {
    MulticastSocket result = new MulticastSocket(port);
    if (iface != null) {
      result.setNetworkInterface(iface);
    }
    result.joinGroup(groupAddress);
    return result;
  }

  @Override
  protected void closeSocket(MulticastSocket socket) {
    // Leaving the group is tried first; a failure is only logged, so the socket still gets closed.
    if (!socket.isClosed()) {
      try {
        socket.leaveGroup(groupAddress);
      } catch (IOException ex) {
        LOG4.warning("Cannot leave group: " + ex);
      }

      socket.close();
    }
  }

  @Override
  protected boolean accepts(InetAddress sender) {
    return true;
  }
}
