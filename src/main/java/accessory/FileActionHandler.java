package accessory;

import app.io.ChainedPath;
import app.adapter.MessageSubtype;

/**
 * Forwards file save and open requests to the connected client.
 */
public final class FileActionHandler
extends RouteFileStorage
{
  public FileActionHandler(TaskHost host)
  {
    super(host);
  }
  
  
  /**
   * Inform the client about saving a file request.
   * @param path path of file or directory
   */
  @Override
  public void clear(ChainedPath path)
  {
    ClientConnection conn = getConnection();
    if (conn != null) {
      // Does nothing without a connected client. clear maps to a SAVE message.
      conn.getDispatcher().sendFileChange(path, MessageSubtype.SAVE);
    }
  }
  
  /**
   * Inform the client about open file request.
   * @param path path of file or directory
   */
  @Override
  public void evict(ChainedPath path)
  {
    ClientConnection conn = getConnection();
    if (conn != null) {
      // Does nothing without a connected client. evict maps to an OPEN message.
      conn.getDispatcher().sendFileChange(path, MessageSubtype.OPEN);
    }
  }
  
}
