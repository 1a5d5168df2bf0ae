/*
 * Datagram endpoint whose peers are MulticastPeers; it holds the router and one counter that every
 * peer reaches through its endpoint, and can send one message to all peers.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;
import app.railway.control.LayoutController;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MulticastEndpoint<M extends BinaryMessage> extends DatagramEndpoint<MulticastPeer<M>> {
    private final AtomicInteger counter;
    private final MessageRouter<M> handler;

    /**
     * Create a multicast datagram server
     */
    protected MulticastEndpoint(LayoutController context, int port, int bufferSize, MessageRouter<M> handler) {
        super(context, port, bufferSize);
        this.counter = new AtomicInteger();
        this.handler = handler;
    }

    /**
     * Synchronized on the endpoint, like handlePacket and close, so the peer list cannot change
     * mid-loop.
     */
    public final synchronized void broadcast(M message) {
        if (peers.isEmpty()) {
            return; // no peers, nothing to do
        }
        for (MulticastPeer<M> peer : peers) {
            peer.send(message);
        }
    }

    protected final MessageRouter<M> getRouter() {
        return handler;
    }
    
    protected final AtomicInteger getCounter() {
        return counter;
    }
}
