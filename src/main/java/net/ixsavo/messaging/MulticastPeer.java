/*
 * Datagram peer that accepts outgoing messages and also acts as a message sink: each accepted
 * message goes to the endpoint's router with this peer as its source.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MulticastPeer class represents a remote IP address.
 *
 * @param <M> the BinaryMessage
 */
public abstract class MulticastPeer<M extends BinaryMessage> extends DatagramPeer<MulticastEndpoint<M>>
    implements Dispatchable<M>, MessageSink<M> {
    
    private final IndexTable indexTable;
    private final MessageRouter<M> router;

    /**
     * Create a datagram sender and receiver
     */
    protected MulticastPeer(MulticastEndpoint<M> endpoint, InetAddress address, int port, int size) {
        super(endpoint, address, port, size);
        // Each peer gets its own index table, while getParentCounter shares the endpoint's single
        // counter across all peers.
        this.indexTable = new IndexTable();
        this.router = endpoint.getRouter();
    }

    @Override
    public final IndexTable getIndexTable() {
        return indexTable;
    }
    
    @Override
    public final void accept(M message) {
        router.route(this, message);
    }
    
    protected final AtomicInteger getParentCounter() {
        return endpoint.getCounter();
    }

}
