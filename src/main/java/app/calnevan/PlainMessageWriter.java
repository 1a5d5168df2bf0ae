/*
 * Writes a message as a length prefix followed by its raw bytes, the counterpart of
 * PlainMessageReader, and flushes after each message.
 */
package app.calnevan;

import app.message.bytes.BinaryMessage;
import lombok.SneakyThrows;

import java.io.OutputStream;

public final class PlainMessageWriter implements CalnevanChannel
{
    private final OutputStream out;

    public PlainMessageWriter(OutputStream out)
    {
        this.out = out;
    }

    @Override
    @SneakyThrows
    public void handle(BinaryMessage message)
    {
        int len = message.count();
        // For example, 300 is sent as 0x82 then 0x2c, since 300 >> 7 is 2 and 300 & 0x7f is 44.
        if ( len >= 128 )
        {
            int c = 0x80 | (len >> 7 & 0x7f);
            len &= 0x7f;
            out.write(c);
        }
        out.write(len);
        message.writeTo(out);
        out.flush();
    }
}
