/*
 * Pairs a host name with the address it resolved to at creation; identity rests on the name alone,
 * so equals and hashCode never look at the address.
 */
package app.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class HostAddress
{
    private final String name;

    private final InetAddress address;

    private HostAddress(String name, InetAddress address)
    {
        this.name = name;
        this.address = address;
    }

    /**
     * Resolves the local machine under the fixed name localhost; if that fails the stack trace is
     * printed and null is returned, so callers must check for null.
     */
    public static HostAddress ofLocalhost()
    {
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            return new HostAddress("localhost", address);
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static HostAddress of(String name) throws UnknownHostException
    {
        // A null or empty name yields null rather than an exception, while an unresolvable name
        // throws UnknownHostException from getByName.
        if (name != null && name.length() != 0)
        {
            InetAddress address = InetAddress.getByName(name);
            return new HostAddress(name, address);
        }
        return null;
    }

    public String getName()
    {
        return name;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (null == obj || HostAddress.class != obj.getClass())
            return false;
        HostAddress other = (HostAddress) obj;
        return this.name.equals(other.name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name + " -> " + address.getHostAddress();
    }
}
