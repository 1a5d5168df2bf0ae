/*
 * TCP connection for one client socket of CalneVanPlainServer that reads with PlainMessageReader
 * and writes with PlainMessageWriter, each over a 1024-byte buffered stream.
 */
package app.calnevan;

import net.ixsavo.messaging.BroadcastTcpServer;
import net.ixsavo.messaging.TcpClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class CalneVanPlainConnection extends TcpClient<Message>
{
  public CalneVanPlainConnection(BroadcastTcpServer<Message> parent, Socket client) throws IOException {
    super(parent, client);
  }

  @Override
  protected NodeListener createReader(InputStream in) {
    return new PlainMessageReader(new BufferedInputStream(in, 1024));
  }

  @Override
  protected CalnevanChannel createWriter(OutputStream out) {
    return new PlainMessageWriter(new BufferedOutputStream(out, 1024));
  }

  @Override
  public void send(Message message) {
    // Every outgoing message goes through withSequence(0) before the base class sends it.
    super.send(message.withSequence(0));
  }
}
