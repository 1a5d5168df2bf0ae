/*
 * Finds peers on the local network by UDP broadcast and gathers their parsed replies. A subclass
 * supplies the request datagram through newBroadcastPacket and turns replies into T by overriding
 * parseResponse. readPacket drops datagrams shorter than minLength, and receive buffers hold
 * bufferSize bytes. discover sends the request, then waits on the same socket for replies until
 * time runs out, collecting every non-null result.
 */
package net.veltavo;

import app.io.BinaryReader;
import app.util.DequeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BroadcastDiscovery<T> {
    private static final Logger logger = Logger.getLogger(BroadcastDiscovery.class.getName());

    private final int minLength;
    private final int bufferSize;

    public BroadcastDiscovery(int minLength, int bufferSize) {
        this.minLength = minLength;
        this.bufferSize = bufferSize;
    }

    /**
     * Discover all reponses to a broadcast request.
     * @param port port to send packets to
     * @param localPort local port to listen to
     * @param timeout timeout in milliseconds
     * @param numberOfInterfaces interface count at which the first response ends the search
     * @return the parsed responses
     */
    public final DequeList<T> discover(int port, int localPort, int timeout, int numberOfInterfaces) throws IOException {
        DequeList<T> found = DequeList.empty();

        // The socket is bound to localPort, so replies must be addressed to that port; the finally
        // block closes it whatever happens.
        DatagramSocket sock = new DatagramSocket(localPort);
        DatagramPacket packet = newBroadcastPacket();

        sock.setBroadcast(true);
        packet.setPort(port);
        try {
            int n = 0;

            Collection<NetworkInterfaceInfo> list = NetworkInterfaceInfo.listInterfaces();
            // The setting "discovery.address" sends the request to that one address only (for
            // example 127.0.0.1), instead of to every broadcast address.
            final String target = System.getProperty("discovery.address");
            if (target != null) {
                packet.setAddress(InetAddress.getByName(target));
                sock.send(packet);
                n++;
            }
            for (NetworkInterfaceInfo nii : target == null ? list : Collections.<NetworkInterfaceInfo>emptyList()) {
                for (InterfaceAddress ia : nii.getInterfaceAddresses2()) {
                    InetAddress broadcast = ia.getBroadcast();
                    if (broadcast != null) {
                        packet.setAddress(broadcast);
                        sock.send(packet);
                        if (logger.isLoggable(Level.CONFIG)) {
                            logger.config("Broadcast send to " + broadcast.getHostAddress());
                        }
                        n++;
                    }
                }
            }
            if (n == 0) { // no interface broadcast address, fall back to the limited broadcast
                packet.setAddress(InetAddress.getByName("255.255.255.255"));
                sock.send(packet);
            }

            long endTime = System.currentTimeMillis() + timeout;

            packet = newReceivePacket();
            final int maxLength = packet.getData().length;

            // At least 100 ms: a socket timeout of 0 would make receive wait forever, so even a
            // timeout of 0 listens for 100 ms.
            int timeLeft = Math.max(timeout, 100);

            for (;;) {
                try {
                    sock.setSoTimeout(timeLeft);
                    sock.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }

                T response = readPacket(packet);

                if (response != null) {
                    found.add(response);
                    // The early stop compares the machine's interface count, not the number of
                    // replies, with numberOfInterfaces; when they match, the first parsed reply
                    // ends the search.
                    if (list.size() == numberOfInterfaces) {
                        break;
                    }
                }
                // receive shrinks the packet length to the datagram just read; restoring it keeps
                // the next, longer reply from being cut short.
                packet.setLength(maxLength);

                // The wait is recomputed from endTime until it reaches 100 ms and then stays
                // there, so the loop ends only after 100 ms pass with no datagram. With a 2000 ms
                // timeout and 1950 ms gone, timeLeft becomes max(50, 100) = 100.
                if (timeLeft > 100) {
                    timeLeft = (int) Math.max(endTime - System.currentTimeMillis(), 100);
                }
            }
        } finally {
            sock.close();
        }
        return found;
    }

    /**
     * The default returns null, which discover treats as no reply; subclasses override it to read
     * a T from the reader.
     */
    protected T parseResponse(BinaryReader reader, InetAddress sender) {
        return null;
    }

    /**
     * Packets under minLength are dropped without parsing. The reader sees only the received
     * bytes, starting at the packet's offset, and the sender address is passed along.
     */
    protected T readPacket(DatagramPacket packet) {
        T response = null;
        int length = packet.getLength();
        if (length >= minLength) {
            InputStream in = new ByteArrayInputStream(packet.getData(), packet.getOffset(), length);
            BinaryReader reader = new BinaryReader(in);
            response = parseResponse(reader, packet.getAddress());
        }
        return response;
    }

    protected DatagramPacket newReceivePacket() {
        byte[] b = new byte[bufferSize];
        return new DatagramPacket(b, b.length);
    }

    protected abstract DatagramPacket newBroadcastPacket();

}
