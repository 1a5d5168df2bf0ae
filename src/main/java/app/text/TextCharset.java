package app.text;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Supported character sets.
 *
 * NL: Ondersteunde tekensets.
 */
public enum TextCharset
{
    /**
     * Uses the platform default charset, fixed when the enum is loaded.
     */
    DEFAULT,
    ASCII("US-ASCII"),
    LATIN1("ISO-8859-1"),
    UTF8("UTF-8"),
    UTF16("UTF-16");

    private final Charset charset;

    /**
     * Java guarantees these four names are supported, so the fallback matters only for other
     * names.
     */
    TextCharset(String name)
    {
        this.charset = getCharsetFor(name);
    }

    TextCharset()
    {
        this.charset = Charset.defaultCharset();
    }

    /**
     * Looks up the named charset, falling back to the default charset when it is not supported.
     *
     * NL: Zoekt de tekenset op naam op, met de standaard tekenset als terugval wanneer deze niet wordt ondersteund.
     */
    private static Charset getCharsetFor(String name)
    {
        try
        {
            return Charset.forName(name);
        }
        catch (UnsupportedCharsetException e)
        {
            return Charset.defaultCharset();
        }
    }

    public final String getCharsetName()
    {
        return charset.name();
    }

    public final String decode(byte[] bytes)
    {
        return new String(bytes, charset);
    }

    public final String decode(byte[] bytes, int offset, int length)
    {
        return new String(bytes, offset, length, charset);
    }

    /**
     * UTF16 adds a 2-byte byte-order mark, so encoding "A" gives 4 bytes.
     */
    public final byte[] encode(String text)
    {
        return text.getBytes(charset);
    }

    public final Charset getCharset()
    {
        return charset;
    }
}
