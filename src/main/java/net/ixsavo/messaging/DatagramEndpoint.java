/*
 * Runs one UDP socket on a fixed port and sorts incoming datagrams into per-sender peers. start
 * opens the socket and a receiver thread that passes each packet to handlePacket, which finds the
 * peer by source address and port or has the subclass create one, keeping it only if its first
 * handleData returns true. Peers reply through dispatch on the same socket. The peer list and
 * receiver change only under this object's monitor.
 */
package net.ixsavo.messaging;

import app.railway.control.LayoutController;
import app.util.DequeList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapter class for a server handling multiple datagram clients.
 * 
 * The subclass is responsible for creation of proper peers upon creation of new peers.
 *
 * @param <C> the DatagramPeer class
 */
public abstract class DatagramEndpoint<C extends DatagramPeer<?>> extends ChannelBase {
    private final int port;
    private final int bufferSize;

    protected static final Logger logger = Logger.getLogger(DatagramEndpoint.class.getName());

    private UdpReceiver receiver; // listen to datagrams
    protected final DequeList<C> peers; // connected peers

    public DatagramEndpoint(LayoutController context, int port, int bufferSize) {
        super(context);
        this.port = port;
        this.bufferSize = bufferSize;
        peers = DequeList.empty();
    }

    private synchronized UdpReceiver getReceiver() {
        return receiver;
    }

    protected abstract C createPeer(InetAddress addr, int port);

    /**
     * Multicast source addresses are ignored. A known sender's data goes straight to its peer and
     * no listener is notified. The data array is the receiver's reused buffer, so peers must copy
     * what they keep before returning.
     */
    boolean handlePacket(DatagramPacket packet) {
        boolean wasAdded;
        synchronized (this) {
            InetAddress addr = packet.getAddress();
            if (addr.isMulticastAddress())
                return false;
            int port = packet.getPort();
            for (C c : peers) {
                if (c.getAddress().equals(addr) && c.getPort() == port)
                    return c.handleData(packet.getData(), packet.getLength());
            }
            C c = createPeer(addr, port);
            wasAdded = c.handleData(packet.getData(), packet.getLength());
            if (wasAdded) {
                peers.add(c);
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Remote added: " + addr + ":" + this.port);
                }
            } else {
                // A peer that rejects its first datagram is started and not kept, so the sender's
                // next datagram creates a fresh peer.
                c.start();
            }
        }
        // Runs after the synchronized block so listeners are called without this endpoint's lock
        // held.
        fire();
        return wasAdded;
    }

    @Override
    public synchronized void start() throws SocketException {
        DatagramSocket s = new DatagramSocket(port);
        receiver = new UdpReceiver(s, bufferSize);
        receiver.startThread(); // start the receiver thread
    }

    protected void dispatch(DatagramPacket packet) {
        // Packets sent before start or after close are dropped, since the receiver is null then.
        UdpReceiver r = getReceiver();
        if (r != null) {
            try {
                r.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (receiver != null) {
            receiver.stop();
            receiver = null;
        }
        for (C c : peers) {
            c.start();
        }
        peers.clear();
    }

    /**
     * The UdpReceiver class listens for data on a UDP socket.
     */
    final class UdpReceiver implements Runnable {
        // The thread that listens for UDP packets
        private final Thread thread = new Thread(this, getName() + " Receiver");
        private final DatagramSocket socket; // the datagram socket
        private final byte[] buffer;
        private final DatagramPacket packet; // incoming packet

        private volatile boolean running;

        public UdpReceiver(DatagramSocket socket, int bufferSize) {
            this.socket = socket;
            buffer = new byte[bufferSize];
            packet = new DatagramPacket(buffer, buffer.length);
        }

        public void stop() {
            // Setting the flag ends the run loop, and because it is set before the socket closes,
            // the IOException that receive then throws is not printed.
            running = true;
            thread.interrupt();
            socket.close();
        }

        public void send(DatagramPacket dp) throws IOException {
            socket.send(dp);
        }

        public void startThread() {
            thread.start();
        }

        // listener thread receiving messages
        @Override
        public void run() {
            while (!running) {
                try {
                    // Blocks until a datagram arrives or the socket closes; the same packet and
                    // buffer serve every datagram.
                    socket.receive(packet); // wait for next udp packet
                    handlePacket(packet); // check
                } catch (IOException ioe) {
                    if (!running) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
    }
}
