/*
 * TCP server that hands each connected client the router given at construction and can send one
 * message to all clients. Broadcasting locks the same monitor that TcpServerBase uses when adding
 * or removing clients, so the list cannot change mid-loop.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;
import app.railway.control.LayoutController;

public abstract class BroadcastTcpServer<M extends BinaryMessage> extends TcpServerBase<TcpClient<M>> {
    private final MessageRouter<M> handler;

    /**
     * Create an TCP/IP server
     * 
     * @param port the port
     */
    protected BroadcastTcpServer(LayoutController context, int port, MessageRouter<M> handler) {
        super(context, port);
        this.handler = handler;
    }

    public final synchronized void broadcast(M message) {
        if (connections.isEmpty()) {
            return; // no connected clients, nothing to do
        }
        for (TcpClient<M> conn : connections) {
            conn.send(message);
        }
    }

    protected final MessageRouter<M> getHandler() {
        return handler;
    }
}
