/*
 * Broadcast TCP server on the given port that hands each accepted socket to a new
 * CalneVanEscapedConnection, so its clients use the escaped, CRC-checked framing.
 */
package app.calnevan;

import net.ixsavo.messaging.BroadcastTcpServer;
import net.ixsavo.messaging.MessageRouter;
import app.railway.control.LayoutController;

import java.io.IOException;
import java.net.Socket;

public final class CalneVanEscapedServer extends BroadcastTcpServer<Message> implements MessageListener
{
  public CalneVanEscapedServer(LayoutController controller, int port, MessageRouter<Message> router) {
    super(controller, port, router);
  }

  @Override
  protected final CalneVanEscapedConnection createConnection(Socket client) throws IOException
  { return new CalneVanEscapedConnection(this, client); }

  /**
   * Same name as CalneVanPlainServer, so the name alone does not tell the two apart.
   */
  @Override
  public final String getName()
  { return "CalneVan"; }
}
