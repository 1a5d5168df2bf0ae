/*
 * Accepts TCP clients on a fixed port and tracks them. start opens a server socket and an acceptor
 * thread; each accepted socket is wrapped by the subclass's createConnection, added to the list
 * under this object's lock, and announced through fire outside the lock. removeConnection drops a
 * client and notifies only if it was present, and close stops accepting and closes every client
 * socket.
 */
package net.ixsavo.messaging;

import app.railway.control.LayoutController;
import app.util.DequeList;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

public abstract class TcpServerBase<C extends TcpConnection<?>> extends ChannelBase {

    private final int port;

    protected static final Logger logger = Logger.getLogger(TcpServerBase.class.getName());
    
    private TcpAcceptor acceptor; // reads connection attempts

    protected final DequeList<C> connections; // connected clients

    /**
     * Create an TCP/IP server
     * 
     * @param port the port
     */
    protected TcpServerBase(LayoutController context, int port) {
        super(context);
        this.port = port;
        this.connections = DequeList.empty();
    }

    protected abstract C createConnection(Socket socket) throws IOException;
    
    protected final void removeConnection(TcpConnection<?> conn) {
        boolean removed;
        synchronized (this) {
            // A client that disconnects after close has cleared the list finds nothing here, so no
            // second notification is sent.
            removed = connections.remove(conn);
        }
        if (removed) {
            fire();
        }
    }

    @Override
    public synchronized void start() throws IOException {
        ServerSocket s = new ServerSocket(port);
        acceptor = new TcpAcceptor(s);
        acceptor.start(); // start the receiver thread
    }

    final void handleAccepted(Socket socket) {
        C connection;
        try {
            // Built outside the lock; if it fails the error is logged and nothing is added or
            // announced.
            connection = createConnection(socket);
        } catch (IOException e) {
            logger.warning(e.getMessage());
            return;
        }
        synchronized (this) {
            connections.add(connection);
        }
        fire();
    }

    @Override
    public synchronized void close() throws IOException {
        if (acceptor != null) {
            acceptor.stop();
            acceptor = null;
        }
        for (C conn : connections) {
            conn.closeSocket();
        }
        connections.clear();
    }

    /**
     * The TcpAcceptor class listens for new socket connections.
     */
    final class TcpAcceptor implements Runnable {
        // The thread that listens for TCP client connections
        private final Thread thread = new Thread(this, getName() + " Receiver");
        private final ServerSocket s;

        private volatile boolean running;

        public TcpAcceptor(ServerSocket s) {
            this.s = s;
        }

        public void stop() throws IOException {
            // Set before closing the socket, so the IOException that accept then throws ends the
            // loop without being printed.
            running = true;
            thread.interrupt();
            s.close();
        }

        public void start() {
            thread.start();
        }

        // listener thread accepting connections
        @Override
        public void run() {
            while (!running) {
                try {
                    // Blocks until a client connects; each connection is set up on this thread
                    // before the next accept.
                    Socket socket = s.accept();
                    handleAccepted(socket);
                } catch (IOException ioe) {
                    if (!running) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }
}
