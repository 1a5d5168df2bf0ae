/*
 * Base for peers bound to a connected socket: the remote host's address text is read once at
 * construction, and getDisplayName prefers the subclass's non-empty peer name, falling back to
 * that address.
 */
package app.discovery;

import net.ixsavo.messaging.Marker;

import java.net.Socket;

public abstract class AbstractPeer implements PeerInfoProvider, Marker
{
    private final long createdAt = System.currentTimeMillis();

    private final String hostAddress;

    protected final Socket socket;

    public AbstractPeer(Socket socket)
    {
        // The socket must already be connected; getInetAddress returns null otherwise, and this
        // line would then throw a NullPointerException.
        this.hostAddress = socket.getInetAddress().getHostAddress();
        this.socket = socket;
    }

    public final String getHostAddress2()
    {
        return hostAddress;
    }

    public final String getDisplayName()
    {
        PeerInfo info = getInfo();
        if (info != null)
        {
            String name = info.getName();
            if (name != null && name.length() > 0)
                return name;
        }
        return getHostAddress2();
    }
}
