/*
 * Writes messages in escaped frames: a 0xfe delimiter, each message's length and bytes, one CRC
 * byte over those unescaped bytes, and a closing 0xfe. handle sends one message per frame.
 * writeAll packs several messages into one frame under a single CRC, and the escaped readers split
 * them apart again. The writing methods are synchronized so frames from different threads do not
 * interleave.
 */
package app.calnevan;

import app.message.bytes.BinaryMessage;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;

public final class EscapedMessageWriter implements CalnevanChannel
{
    private final OutputStream out;

    public EscapedMessageWriter(OutputStream out)
    {
        this.out = out;
    }

    /**
     * Writes the length and the bytes of a message to the stream, escaped, and updates the running CRC
     * @param message the message
     * @param crc the CRC value so far
     * @return the CRC value after the message
     */
    private int writeFrame(BinaryMessage message, int crc) throws IOException {
        int c;
        final int total = message.count();

        // Lengths below 128 take one byte. Larger ones take two bytes of seven bits each, e.g. 200
        // becomes 0x81 then 0x48, so lengths up to 16383 fit.
        if ( total < 0x80 ) {
            writeByte(total);

            crc = Checksum.CHECKSUM.lookup(crc ^ total);
        } else {
            c = 0x80 | ((total >> 7) & 0x7f);

            writeByte(c);

            crc = Checksum.CHECKSUM.lookup(crc ^ c);

            c = total & 0x7f;

            writeByte(c);

            crc = Checksum.CHECKSUM.lookup(crc ^ c);
        }

        for ( int n = 0; n < total; n++ )
        {
            c = message.getUnsignedByte(n);
            writeByte(c);

            // The CRC covers bytes before escaping, matching the readers, which check it after
            // unescaping.
            crc = Checksum.CHECKSUM.lookup(crc ^ c);
        }
        return (crc & 0xff);
    }

    private void writeByte(int b) throws IOException {
        // Both the delimiter and the escape value go out as 0xfd followed by the byte with bit
        // 0x20 flipped, so 0xfe never appears inside a frame.
        if ( b == 0xfe || b == 0xfd ) {
            out.write(0xfd);
            b ^= 0x20;
        }
        out.write(b);
    }

    public synchronized void writeDelimiter() throws IOException
    {
        out.write(0xfe);
    }

    @Override
    @SneakyThrows
    public synchronized void handle(BinaryMessage message)
    {
        int crc = Checksum.CHECKSUM.getInit();

        out.write(0xfe);

        crc = writeFrame(message, crc);

        writeByte(crc);

        out.write(0xfe);

        out.flush();
    }

    public synchronized void writeAll(BinaryMessage... messages) throws IOException {
        int crc = Checksum.CHECKSUM.getInit();

        out.write(0xfe);

        for(BinaryMessage message: messages)
            crc = writeFrame(message, crc);

        writeByte(crc);

        out.write(0xfe);

        out.flush();
    }
}
