/*
 * Per-sender state for a DatagramEndpoint: it keeps one outgoing packet addressed to the sender,
 * whose address and port the endpoint also uses to match incoming datagrams to this peer.
 */
package net.ixsavo.messaging;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.logging.Logger;

/**
 * Adapter class for a single remote datagram client.
 */
public abstract class DatagramPeer<R extends DatagramEndpoint<?>> implements Peer {
    protected final R endpoint;
    private final DatagramPacket packet;
    
    protected static final Logger logger = Logger.getLogger(DatagramPeer.class.getName());

    /**
     * Create a datagram sender and receiver
     */
    protected DatagramPeer(R endpoint, InetAddress address, int port, int size) {
        this.endpoint = endpoint;
        byte[] array = new byte[size];
        packet = new DatagramPacket(array, array.length, address, port);
    }

    /**
     * Subclasses fill getData() and then send its first length bytes; a length beyond the buffer
     * size makes setLength throw IllegalArgumentException.
     */
    protected final void transmit(int length) {
        packet.setLength(length);
        endpoint.dispatch(packet);
    }

    public abstract boolean handleData(byte[] data, int length);

    /**
     * Called by the endpoint when a new peer rejects its first datagram and on close.
     */
    public void start() {
        // do nothing
    }

    public final InetAddress getAddress() {
        return packet.getAddress();
    }
    
    protected final byte[] getData() {
        return packet.getData();
    }

    public final int getPort() {
        return packet.getPort();
    }
    
    @Override
    public String toString() {
        return getAddress().getHostAddress();
    }

}
