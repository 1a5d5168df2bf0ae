/*
 * Wraps one DateFormat and runs format and parse through synchronized methods, because a
 * DateFormat instance keeps mutable state and is not thread-safe; a non-null zone given at
 * construction replaces the format's zone.
 */
package app.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class DefaultDateFormatter extends DateFormatter {

    private final DateFormat dateFormat;
    
    DefaultDateFormatter(String pattern, TimeZone tzone) {
        this(new SimpleDateFormat(pattern), tzone);
    }

    /**
     * A null zone leaves the DateFormat's zone unchanged, which is what both DateFormatter
     * factories pass.
     */
    DefaultDateFormatter(DateFormat dateFormat, TimeZone tzone) {
        this.dateFormat = dateFormat;
        if (tzone != null) {
            this.dateFormat.setTimeZone(tzone);
        }
    }
    
    @Override
    synchronized public String format(Date instant) {
        return this.dateFormat.format(instant);
    }

    @Override
    synchronized public Date parse(String value) throws ParseException {
        return this.dateFormat.parse(value);
    }

}
