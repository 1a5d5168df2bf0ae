/*
 * Abstract format-and-parse pair for dates; both factories build a DefaultDateFormatter with a
 * null time zone, so the wrapped DateFormat keeps its own default zone.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public abstract class DateFormatter {

    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");

    public static DateFormatter create() {
        // DateFormat.getDateInstance uses the default style and the default locale, so output
        // differs between locales.
        return new DefaultDateFormatter(DateFormat.getDateInstance(), null);
    }
    
    public static DateFormatter create(String pattern) {
        // The pattern goes to SimpleDateFormat, which throws IllegalArgumentException for a
        // malformed pattern.
        return new DefaultDateFormatter(pattern, null);
    }
    
    public abstract String format(Date date);

    public abstract Date parse(String date) throws ParseException;

}
