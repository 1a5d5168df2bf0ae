/*
 * Converts between clock strings and second counts: parseTime reads h:mm or h:mm:ss into seconds,
 * and the format methods write zero-padded hh:mm:ss.
 */
package app.util;

public class TimeFormat
{

    public TimeFormat()
    {
    }

    /**
     * Returns -1 when the string has no colon or any field parses negative; e.g. "1:30" gives
     * (60+30)*60 = 5400 and "1:30:15" gives 5415.
     */
    public static int parseTime(final String str)
    {
        int hh = 0;
        int mm = 0;
        int ss = 0;
        int p0 = 0;
        int p1 = str.indexOf(':');
        if (p1 < 0)
            return -1;

        hh = Values.parseInt(str.substring(p0, p1), -1);
        if (hh < 0)
            return -1;

        p0 = p1 + 1;
        p1 = str.indexOf(':', p0);
        // already at the end?
        String slice = (p1 < 0) ? str.substring(p0) : str.substring(p0, p1);
        mm = Values.parseInt(slice, -1);
        if (mm < 0)
            return -1;

        // already at the end?
        if (p1 < 0)
            return (hh * 60 + mm) * 60;

        // parse seconds
        p0 = p1 + 1;
        ss = Values.parseInt(str.substring(p0), -1);
        if (ss < 0)
            return -1;

        return (hh * 60 + mm) * 60 + ss;
    }

    public static String formatTime(final int secs)
    {
        // Negative counts get a fixed dashed placeholder instead of digits.
        if (secs < 0)
            return "--:--:--";

        StringBuilder b = new StringBuilder(8);
        appendTime(b, secs);
        return b.toString();
    }

    /**
     * Hours wrap at 24, so 90061 seconds gives hh=1, mm=1, ss=1 and prints as 01:01:01.
     */
    public static void appendTime(final StringBuilder b, final int secs)
    {
        int hh = (secs / 3600) % 24;
        int mm = (secs / 60) % 60;
        int ss = secs % 60;
        appendHms(b, hh, mm, ss);
    }

    public static void appendHms(final StringBuilder b,
                                 final int hh,
                                 final int mm,
                                 final int ss)
    {
        if (hh < 10)
            b.append('0');

        b.append(hh).append(':');

        if (mm < 10)
            b.append('0');

        b.append(mm);

        // A negative seconds value leaves the seconds part out, giving hh:mm.
        if (ss >= 0)
        {
            b.append(':');
            if (ss < 10)
                b.append('0');

            b.append(ss);
        }
    }
}
