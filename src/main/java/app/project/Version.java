/*
 * Four-part version number in which -1 marks a missing part; parse turns text into it, appendTo
 * and its wrappers format it back, and the comparison helpers order versions field by field from
 * major to build.
 */
package app.project;

import app.util.Preconditions;
import app.util.Values;

import java.util.StringTokenizer;

public final class Version implements Comparable<Version>
{
    private final int major, minor, patch, build;

    private Version(int major, int minor, int patch, int build)
    {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.build = build;
    }

    public static Version of(int major, int minor, int patch, int build)
    {
        return new Version(major, minor, patch, build);
    }

        public static Version parse(String arg)
        {
            Preconditions.checkNotNull("versionString", arg);
            // After trimming, empty input gives null; null also comes back when the first dotted
            // part yields -1 from Values.parseInt.
            arg = arg.trim();
            if (arg.length() == 0)
                return null;
            int major = -1, minor = -1, patch = -1, build = -1;
            // The separators are tried in this order and the first one present is used, so -b wins
            // over a bare dash; e.g. 1.2.3-b45 gives build 45 and leaves 1.2.3, and 2.0_7 gives
            // build 7.
            String[] buildQualifiers = new String[] { "-b", "_", "-" };
            for (String separator : buildQualifiers)
            {
                int pos = arg.indexOf(separator);
                if (pos >= 0)
                {
                    build = Values.parseInt(arg.substring(pos + separator.length()), -1);
                    arg = arg.substring(0, pos);
                    break;
                }
            }

            // Dotted parts fill major, minor and patch in turn; any further parts are ignored and
            // absent ones stay -1, so 3.1 gets patch -1.
            StringTokenizer st = new StringTokenizer(arg, ".");
            if (st.hasMoreTokens())
            {
                major = Values.parseInt(st.nextToken(), -1);
                if (st.hasMoreTokens())
                {
                    minor = Values.parseInt(st.nextToken(), -1);
                    if (st.hasMoreTokens())
                    {
                        patch = Values.parseInt(st.nextToken(), -1);
                    }
                }
            }
            if (major != -1)
            {
                return new Version(major, minor, patch, build);
            }
            return null;
        }

    public static Version of(int major, int minor, int patch)
    {
        return of(major, minor, patch, -1);
    }

    public static Version of(int major, int minor)
    {
        return of(major, minor, -1, -1);
    }

    public int getMinor()
    {
        return minor;
    }

    public int getPatch()
    {
        return patch;
    }

    public String toTagString()
    {
        return formatWithSeparator("-b");
    }

    public int getMajor()
    {
        return major;
    }

    @Override
    public int compareTo(Version o)
    {
        // Fields are compared in the order major, minor, patch, build, so an absent part (-1)
        // sorts before 0; e.g. 1.2 is older than 1.2.0.
        if (major != o.major)
            return major - o.major;
        if (minor != o.minor)
            return minor - o.minor;
        if (patch != o.patch)
            return patch - o.patch;
        if (build != o.build)
            return build - o.build;
        return 0;
    }

    public String withSuffix(String base, String sep)
    {
        StringBuilder sb = new StringBuilder(base.length() + 10);
        sb.append(base);
        appendTo(sb, sep);
        return sb.toString();
    }

    public void appendTo(StringBuilder sb)
    {
        appendTo(sb, "-b");
    }

    public void appendTo(StringBuilder sb, String buildSeparator)
    {
        // Patch is written only after a present minor, and build only when the separator is
        // non-empty and build is set; e.g. of(1,2,3,45) gives 1.2.3-b45 with -b and 1.2.3 with an
        // empty separator.
        sb.append(getMajor());
        int minor = getMinor();
        if (minor != -1)
        {
            sb.append('.').append(minor);
            int patch = getPatch();
            if (patch != -1)
                sb.append('.').append(patch);
        }
        if (!buildSeparator.isEmpty())
        {
            int build = getBuild();
            if (build != -1)
                sb.append(buildSeparator).append(build);
        }
    }

    public boolean isNewerThan(int mmajor, int mminor, int mpatch)
    {
        // An equal version counts as newer: 1.2.3 isNewerThan(1, 2, 3) is true, and so is 1.3.0
        // against (1, 2, 9).
        if (major > mmajor)
            return true;
        if (major == mmajor && (minor > mminor || minor == mminor && patch >= mpatch))
            return true;
        return false;
    }

    public String formatWithSeparator(String buildSeparator)
    {
        StringBuilder sb = new StringBuilder(10);
        appendTo(sb, buildSeparator);
        return sb.toString();
    }

    public boolean isAtLeast(int mmajor, int mminor)
    {
        // Patch and build are ignored, so 2.0.5 isAtLeast(2, 0) is true.
        return major > mmajor || major == mmajor && minor >= mminor;
    }

    public boolean sameAs(Version obj)
    {
        return major == obj.major && minor == obj.minor && patch == obj.patch && build == obj.build;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (null == obj || Version.class != obj.getClass())
            return false;
        else
            return sameAs((Version) obj);
    }

    @Override
    public int hashCode()
    {
        // The hash uses only major and minor, which stays consistent with equals because equal
        // versions share both.
        return major ^ minor;
    }

    @Override
    public String toString()
    {
        return toTagString();
    }

    public int getBuild()
    {
        return build;
    }
}
