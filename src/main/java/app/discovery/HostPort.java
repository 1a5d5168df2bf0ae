/*
 * Immutable host, port and suffix triple usable as a value key, with equality and hashing over all
 * three fields.
 */
package app.discovery;

public final class HostPort
{
    private final String host;

    private final int port;

    private final String suffix;

    private HostPort(String host, int port, String suffix)
    {
        this.host = host;
        this.port = port;
        this.suffix = suffix;
    }

    public final static HostPort of(String host, int port)
    {
        // The two-argument form uses an empty suffix, which toString then leaves out.
        return of(host, port, "");
    }

    public final static HostPort of(String host, int port, String suffix)
    {
        return new HostPort(host, port, suffix);
    }

    public String getHost()
    {
        return host;
    }

    public String getSuffix()
    {
        return suffix;
    }

    public int getPort()
    {
        return port;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (null == obj || HostPort.class != obj.getClass())
            return false;
        HostPort other = (HostPort) obj;
        // host and suffix must be non-null, or equals and hashCode throw a NullPointerException.
        return this.host.equals(other.host) && this.port == other.port && this.suffix.equals(other.suffix);
    }

    @Override
    public int hashCode()
    {
        // Example: host a (hash 97), port 80 and an empty suffix give 31+97=128, then
        // 128*31+80=4048, then 4048*31+0=125488.
        int hash = 31 + host.hashCode();
        hash = hash * 31 + port;
        hash = hash * 31 + suffix.hashCode();
        return hash;
    }

    @Override
    public String toString()
    {
        String s = "Host=" + host + ':' + port;
        if (!suffix.isEmpty())
            s += '@' + suffix;
        return s;
    }
}
