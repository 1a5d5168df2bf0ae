/*
 * Supplies the PeerInfo describing a peer, which may be null, since AbstractPeer checks for that.
 */
package app.discovery;

public interface PeerInfoProvider
{
    PeerInfo getInfo();
}
