/*
 * A named service port plus the local addresses it can be reached on; ofLocal gathers every
 * non-loopback address of every network interface under the local host name.
 */
package app.discovery;

import app.util.DequeList;
import app.util.ImmutableSet;
import app.util.SystemInfo;
import net.veltavo.NetworkInterfaceInfo;

import java.net.InetAddress;
import java.util.Collection;

public final class ServiceEndpoint implements HasPort
{
    private final int port;

    private final String name;

    private final ImmutableSet<InetAddress> addresses;

    private ServiceEndpoint(String name, int port, ImmutableSet<InetAddress> addresses)
    {
        this.name = name;
        this.port = port;
        this.addresses = addresses;
    }

    public static ServiceEndpoint ofLocal(int port)
    {
        String name = SystemInfo.getHostName();
        Collection<NetworkInterfaceInfo> networks = NetworkInterfaceInfo.listInterfaces();
        // Capacity starts at two addresses per interface; it is only an initial size.
        DequeList<InetAddress> all = DequeList.withCapacity(networks.size() * 2);
        for (NetworkInterfaceInfo item : networks)
        {
            for (InetAddress address : item.getAddresses())
            {
                // Loopback addresses are skipped because they are reachable only from this
                // machine.
                if (!address.isLoopbackAddress())
                {
                    all.appendAll(address);
                }
            }
        }
        return ServiceEndpoint.of(name, port, all);
    }

    public static ServiceEndpoint of(String name, int port, Collection<InetAddress> all)
    {
        return new ServiceEndpoint(name, port, ImmutableSet.copyOfCollection(all));
    }

    @Override
    public int getPort()
    {
        return port;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return name + ':' + port + ", " + addresses;
    }
}
