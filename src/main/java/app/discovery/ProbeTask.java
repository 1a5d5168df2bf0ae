/*
 * Plugs this application's peer format into a BroadcastDiscovery: the outgoing probe carries our
 * PeerInfo, and each response is read as a PeerInfo and kept only if compatible.
 */
package app.discovery;

import app.io.BinaryReader;
import net.veltavo.BroadcastDiscovery;

import java.net.DatagramPacket;
import java.net.InetAddress;

final class ProbeTask extends BroadcastDiscovery<DiscoveredPeer>
{
    final PeerInfo info;

    ProbeTask(int magic, int bufferSize, PeerInfo info)
    {
        super(magic, bufferSize);
        this.info = info;
    }

    @Override
    protected DiscoveredPeer parseResponse(BinaryReader br, InetAddress host)
    {
        PeerInfo otherInfo = br.readEntry();
        // Returning null drops the response; the responder is passed as myself, so it needs a
        // version, and that must match ours on major and minor if ours is set.
        if (otherInfo != null && DiscoveredPeer.isCompatible(otherInfo, info))
            return new DiscoveredPeer(otherInfo, host);
        else
            return null;
    }

    @Override
    protected DatagramPacket newBroadcastPacket()
    {
        return DiscoveredPeer.buildProbePacket(info);
    }
}
