/*
 * Reads one framed message per get() call. The first byte decides between a short header, with the
 * length in its top bits, and a long one, with the length in a third byte. It then requires the
 * XOR over the whole frame to be zero. A long frame claiming more than 15 bytes whose second byte
 * also looks like a long type code triggers a realignment probe that may discard the first byte.
 */
package galvenor.command;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.io.ChecksumException;
import app.util.TextFormatter;
import lombok.SneakyThrows;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageReader extends StreamReader<Message>
{
    private static Logger log = Logger.getLogger(MessageReader.class.getName());

    /**
     * Reused for every frame; returned messages are copies made by fromRange, so later reads don't
     * change them.
     */
    private final byte[] buffer = new byte[256];

    public MessageReader(BufferedStreamReader reader)
    {
        super(reader);
    }

    @SneakyThrows
    @Override public Message get()
    {
        int firstByte = readUnsignedByte();
        int secondByte = readUnsignedByte();
        this.buffer[0] = (byte) firstByte;
        this.buffer[1] = (byte) secondByte;
        int size = 0;
        int length = 2;

        if ((firstByte & 0x1f) != 0) {
            // short message
            size = firstByte >>> 5 & 0x07;
        } else {
            size = readUnsignedByte();
            buffer[2] = (byte) size;
            length = 3;
            // Probe: treat byte 1 as the real type, byte 2 as its checksum and byte 3 as its
            // length.
            if (size > 15 && (secondByte & 0x1f) == 0x00) {
                int sizeS88 = readUnsignedByte();
                this.buffer[3] = (byte) sizeS88;
                length = 4;
                if (sizeS88 <= 15) {
                    length = length + readFully(buffer, 4, sizeS88);
                    // If the bytes after the first one form a valid message, drop the first byte
                    int checksum = Checksum.xor(buffer, 1, length - 1);
                    if (checksum == 0) {
                        if (log.isLoggable(Level.WARNING)) {
                            log.warning(TextFormatter.toHexLong(firstByte, 1, "First byte (0x") + ") skipped, to align again with stream");
                        }
                        // The frame starting at byte 1 passed its check, so it is returned without
                        // the first byte.
                        return Message.fromRange(buffer, 1, length - 1);
                    }
                    // The probe bytes already read belong to the original payload, so they come
                    // off what remains; the decrement below accounts for byte 3.
                    size -= sizeS88;
                }
                size--;
            }
        }
        length = length + readFully(buffer, length, size);
        // Built before the check so a bad frame can still be logged.
        Message result = Message.fromRange(buffer, 0, length);
        int checksum = Checksum.xor(buffer, 0, length);
        if (checksum != 0) {
            if (log.isLoggable(Level.WARNING)) {
                log.warning(TextFormatter.toBinary(checksum, 8, "Checksum not correct: "));
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Wrong message: " + result);
                }
            }
            // Thrown after the whole claimed length has been read, so the next get() starts after
            // this frame.
            throw new ChecksumException();
        }
        return result;
    }
}
