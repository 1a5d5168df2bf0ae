/*
 * Broadcast TCP server on the given port that hands each accepted socket to a new
 * CalneVanPlainConnection, so its clients use length-prefixed frames with no escaping or CRC.
 */
package app.calnevan;

import net.ixsavo.messaging.BroadcastTcpServer;
import net.ixsavo.messaging.MessageRouter;
import app.railway.control.LayoutController;

import java.io.IOException;
import java.net.Socket;

public final class CalneVanPlainServer extends BroadcastTcpServer<Message> implements MessageListener
{
  public CalneVanPlainServer(LayoutController controller, int port, MessageRouter<Message> router) {
    super(controller, port, router);
  }

  @Override
  protected final CalneVanPlainConnection createConnection(Socket client) throws IOException
  { return new CalneVanPlainConnection(this, client); }

  /**
   * Same name as CalneVanEscapedServer.
   */
  @Override
  public final String getName()
  { return "CalneVan"; }
}
