/*
 * Holds a client socket and its owning server; closing is done through closeSocket.
 */
package net.ixsavo.messaging;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

public abstract class TcpConnection<R extends TcpServerBase<?>> implements Peer {

    protected static final Logger logger = Logger.getLogger(TcpConnection.class.getName());
    
    private final Socket socket; // clients send data to this socket
    protected final R server;

    public TcpConnection(R server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }
    
    public void closeSocket() throws IOException {
        socket.close();
    }
    
    /**
     * Reflects Socket.isClosed, which turns true only after close is called on this socket, not
     * when the remote side disconnects.
     */
    public final boolean isClosed() {
        return socket.isClosed();
    }

}
