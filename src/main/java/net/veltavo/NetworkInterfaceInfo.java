/*
 * Snapshot of one network interface, ordered case-insensitively by interface name. The display
 * name and the InetAddress list are captured when the object is built, while
 * getInterfaceAddresses2 asks the interface again on each call. listInterfaces wraps every
 * interface the system reports and sorts them. It returns an immutable list, or an empty list when
 * there are none or enumeration throws SocketException. BroadcastDiscovery walks this list to find
 * broadcast addresses.
 */
package net.veltavo;

import app.util.ImmutableList2;
import app.util.ListFactory;
import app.util.DequeList;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * Info of a network interface of this system.
 */
public final class NetworkInterfaceInfo implements Comparable<NetworkInterfaceInfo> {
    private final NetworkInterface networkInterface;
    private final String displayName;
    private final ImmutableList2<InetAddress> addresses;

    private NetworkInterfaceInfo(NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
        this.displayName = displayNameOf(networkInterface);
        this.addresses = collectAddresses(networkInterface);
    }

    /**
     * Drains the enumeration once at construction, so addresses added to the interface later do
     * not appear here.
     */
    private static ImmutableList2<InetAddress> collectAddresses(NetworkInterface networkInterface) {
        Enumeration<InetAddress> enum2 = networkInterface.getInetAddresses();
        List<InetAddress> addresses = ListFactory.newList();
        while (enum2.hasMoreElements()) {
            addresses.add(enum2.nextElement());
        }
        return ImmutableList2.copyOf(addresses);
    }

    /**
     * Falls back to the system name when the interface has no display name.
     */
    private static String displayNameOf(NetworkInterface networkInterface) {

        String name = networkInterface.getDisplayName();
        if(name == null) {
            name = networkInterface.getName();
        }
        return name;
    }

    /**
     * Lists all network interfaces of this system.
     * @return the interfaces sorted by name, or an empty list
     */
    public static ImmutableList2<NetworkInterfaceInfo> listInterfaces() {
        try {
            final Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            DequeList<NetworkInterfaceInfo> list = DequeList.empty();
            while(e.hasMoreElements()) {
                list.add(new NetworkInterfaceInfo(e.nextElement()));
            }
            // An empty enumeration skips the sort and ends at the empty result below, as does a
            // SocketException.
            if(list.size() > 0) {
                list.sortNatural();
                return ImmutableList2.copyOf(list);
            }
        } catch(SocketException e) {
        }
        return ImmutableList2.empty();
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }

    /**
     * Queried from the interface on every call, so it reflects the interface's current addresses,
     * including each one's broadcast address.
     */
    public ImmutableList2<InterfaceAddress> getInterfaceAddresses2() {
        return ImmutableList2.copyOf(getNetworkInterface().getInterfaceAddresses());

    }

    public String getName() {
        return networkInterface.getName();
    }

    public ImmutableList2<InetAddress> getAddresses() {
        return addresses;
    }

    @Override
    public int compareTo(NetworkInterfaceInfo that) {
        return this.getName().compareToIgnoreCase(that.getName());
    }

    /**
     * Joins the captured addresses with ", " after the display name and " : ". When ipv6 is false
     * only IPv4 addresses are kept, so an interface holding one IPv4 and one IPv6 address lists
     * just the first. An interface with no matching address lists nothing after the colon.
     */
    public String describe(boolean ipv6) {
        StringBuilder buf = new StringBuilder();
        buf.append(displayName);
        buf.append(" : ");
        boolean first = true;
        for(InetAddress addr : addresses) {
            if(ipv6 || addr instanceof Inet4Address) {
                if(first) {
                    first = false;
                } else {
                    buf.append(", ");
                }
                buf.append(addr.getHostAddress());
            }
        }
        return buf.toString();
    }

    @Override
    public String toString() {
        return describe(true);
    }
}
