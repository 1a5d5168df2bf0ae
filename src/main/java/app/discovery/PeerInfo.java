/*
 * Immutable description of a peer that goes into discovery probes and replies; the factories fill
 * it from the running application and platform, and appendTo renders it as multi-line text.
 */
package app.discovery;

import app.project.AppInfo;
import app.project.Version;
import app.util.Platform;
import app.util.PlatformInfo;
import app.util.SystemInfo;

public final class PeerInfo
{
    private final String name;

    private final String address;

    private final Version version;

    private final long time;

    private final Platform settings;

    private final PlatformInfo status;

    public PeerInfo(String name, String address, Version version, long time, Platform settings, PlatformInfo status)
    {
        this.name = name;
        this.address = address;
        this.version = version;
        this.time = time;
        this.settings = settings;
        this.status = status;
    }

    public static PeerInfo local()
    {
        return of(SystemInfo.getHostName());
    }

    public static PeerInfo of(String name)
    {
        return create(name, AppInfo.getInstance());
    }

    /**
     * The address field is filled from the application's name, and time from its build time in
     * milliseconds.
     */
    public static PeerInfo create(String name, AppInfo app)
    {
        return new PeerInfo(name, app.getName(), app.getVersion(), app.getBuildTimeMillis(), Platform.current(), PlatformInfo
                .getCurrent());
    }

    public void appendTo(StringBuilder sb)
    {
        // Writes the name, a newline and the address, then a space and the version with a -b build
        // separator when a version is set, then a newline; e.g. version 1.2 with build 7 prints as
        // 1.2-b7.
        sb.append(name).append('\n').append(address);
        if (version != null)
        {
            sb.append(' ');
            version.appendTo(sb, "-b");
        }
        sb.append('\n');
        // settings and status are used without a null check, so both must be set.
        settings.appendTo(sb);
        sb.append(", ");
        status.appendTo(sb);
    }

    public String getAddress()
    {
        return address;
    }

    public long getTime()
    {
        return time;
    }

    public String getName()
    {
        return name;
    }

    public Platform getSettings()
    {
        return settings;
    }

    public PlatformInfo getStatus()
    {
        return status;
    }

    public Version getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        appendTo(b);
        return b.toString();
    }
}
