/*
 * Implements the socket hooks over one UDP DatagramSocket bound to the local port. It pairs a
 * datagram output stream aimed at the remote host with an input stream that filters received
 * payloads through the codec, and wraps both in a protocol session from the response handler.
 */
package app.control;

import app.io.DatagramOutputStream;
import app.io.FilteredDatagramInputStream;
import app.io.PayloadFilter;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A class that implements UDP-based communication.
 */
public abstract class DatagramConnection extends AbstractNetworkSocket {

  private final PayloadFilter codec;
  private DatagramSocket socket;

  protected DatagramConnection(int bufferSize, PayloadFilter codec, String host, int port,
      int localPort, int timeout) {
    super(bufferSize, host, port, localPort, timeout);
    this.codec = codec;
  }

  @Override
  protected final ProtocolSession createSocket(int bufferSize, InetAddress remote, int port,
      int localPort) throws SocketException {
    DatagramSocket socket = new DatagramSocket(localPort);
    // Outgoing packets are capped at 1024 bytes, so a buffer of 4096 gives 1024 and a buffer of
    // 512 gives 512. The input stream still gets the full buffer size.
    int packetSize = Math.min(bufferSize, 1024);
    DatagramOutputStream output = new DatagramOutputStream(socket, remote, port, packetSize);
    FilteredDatagramInputStream payload = new FilteredDatagramInputStream(socket, remote,
        bufferSize, packetSize, codec);
    StreamPair io = StreamPair.create(output, payload);
    // The field is set under the same lock that isSocketOpen and closeSocket hold, so they see the
    // new socket.
    synchronized (this) {
      this.socket = socket;
    }
    return getResponseHandler().createInterface(io);
  }

  @Override
  protected final synchronized boolean isSocketOpen() {
    return socket != null && !socket.isClosed();
  }

  @Override
  protected final synchronized void closeSocket() {
    // The null check makes closing repeatable, and clearing the field makes isSocketOpen report
    // false afterwards.
    if (socket != null) {
      socket.close();
      socket = null;
    }
  }

}
