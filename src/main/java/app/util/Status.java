/*
 * Immutable pairing of status text and a timeout, created through the of factory or the shared
 * EMPTY instance; getText exposes the text and only toString reads the timeout.
 */
package app.util;

/**
 * Status class to describe temporary status
 */
public final class Status
{

    public static final Status EMPTY = new Status("", 0);

    private final String text;

    private final int timeout;

    private Status(String text, int timeout)
    {
        this.text = text;
        this.timeout = timeout;
    }

    public static Status of(String text, int timeout)
    {
        return new Status(text, timeout);
    }

    public String getText()
    {
        return this.text;
    }

    @Override
    public String toString()
    {
        return "Status: " + this.text + ", timeout=" + this.timeout;
    }
}
