/*
 * Reads unframed messages: a one- or two-byte length, then exactly that many bytes, with no
 * delimiter, escaping or CRC.
 */
package app.calnevan;

import app.control.StreamReader;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;

public final class PlainMessageReader extends StreamReader<Message> implements NodeListener
{
    public PlainMessageReader(InputStream in) {
        super(in);
    }

    @Override
    @SneakyThrows
    public Message get()
    {
        int len = readUnsignedByte();

        if ( (len & 0x80) != 0 ) {
            len = ( ((len & 0x7f) << 7) | (readUnsignedByte() & 0x7f));
        }

        byte[] buf = new byte[len];

        // A short read throws IOException through @SneakyThrows; a length of 0 yields a message
        // built from an empty buffer.
        final int read = readFully(buf,0, len);

        if ( read != len )
            throw new IOException("Incorrect message read");

        return Message.fromBytes(buf, 0, read);
    }
}
