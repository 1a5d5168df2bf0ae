/*
 * Describes a peer found by a UDP broadcast probe and holds the helpers that probe uses: discover
 * runs a ProbeTask, which sends the packet from buildProbePacket and keeps only responses that
 * pass isCompatible.
 */
package app.discovery;

import app.io.PacketWriter;
import app.project.Version;
import app.util.DequeList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class DiscoveredPeer
{
    private final PeerInfo info;

    private final InetAddress address;

    protected DiscoveredPeer(PeerInfo info, InetAddress address)
    {
        this.info = info;
        this.address = address;
    }

    /**
     * ProbeTask gets a fixed magic value of 1 and a 1024-byte buffer; the 0 and dups are passed
     * straight to the inherited discover.
     */
    public final static DequeList<DiscoveredPeer> discover(PeerInfo info, int port, int timeoutMillis, int dups)
            throws IOException
    {
        return new ProbeTask(1, 1024, info).discover(port, 0, timeoutMillis, dups);
    }

    public static DatagramPacket buildProbePacket(PeerInfo info)
    {
        // Serializes info as one record; the packet length equals the bytes written, and no
        // destination address or port is set here.
        PacketWriter item = new PacketWriter(256);
        item.writeRecord(info);
        byte[] buffer = item.toByteArray();
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        return datagram;
    }

    /**
     * Compatible when the other side expects no version, or major and minor match.
     */
    public static boolean isCompatible(PeerInfo myself, PeerInfo other)
    {
        Version expectedVersion = other.getVersion();
        Version myVersion = myself.getVersion();
        // A null own version is never compatible, even when the other side expects none.
        if (myVersion == null)
            return false;
        if (expectedVersion == null)
            return true;
        return expectedVersion.getMajor() == myVersion.getMajor()
                && expectedVersion.getMinor() == myVersion.getMinor();
    }

    public String getHostAddress()
    {
        return address.getHostAddress();
    }

    @Override
    public String toString()
    {
        return info.getName() + '@' + getHostAddress();
    }
}
