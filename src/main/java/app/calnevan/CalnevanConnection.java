package app.calnevan;

import app.railway.control.LayoutController;
import net.ixsavo.messaging.MessageRouter;
import net.ixsavo.messaging.MulticastEndpoint;

import java.net.InetAddress;

/**
 * CalneVan network endpoint.
 */
public final class CalnevanConnection extends MulticastEndpoint<Message> implements MessageListener {

  /**
   * Constructor
   *
   * @param layout Reference to linked layout
   * @param tcpPort port number
   * @param router message router
   */
  public CalnevanConnection(LayoutController layout, int tcpPort, MessageRouter<Message> router) {
    // This is the same 512 that each CalnevanSession passes to its peer.
    super(layout, tcpPort, 512, router);
  }

  @Override
  protected CalnevanSession createPeer(InetAddress remote, int port) {
    // Each remote address and port pair gets its own session.
    return new CalnevanSession(this, remote, port);
  }

  @Override
  public String getName() {
    return "CalneVan";
  }
  

}
