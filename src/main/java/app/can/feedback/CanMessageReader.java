package app.can.feedback;

import app.control.StreamReader;
import app.io.BufferedStreamReader;

/**
 * Reader for a C-Pc message
 *
 */
public final class CanMessageReader extends StreamReader<CanMessage> {

    /**
     * The buffer for the message being read
     */
    private byte[] buffer = new byte[0x400];

    /**
     * Creates a new reader
     *
     * @param in the reader to use
     */
    public CanMessageReader(BufferedStreamReader in) {
        super(in);
    }

    @Override
    public CanMessage get() {
        int first = readUnsignedByte();
        // A lone carriage return gives null, meaning an empty line yields no message.
        if (first == '\r') {
            return null;
        }

        int len = 1;
        buffer[0] = (byte) first;
        // These replies carry binary payloads that may contain 13. Their length is read up front
        // instead of scanning for the terminator.
        switch (first) {
            case 's':
                // 1 byte reply
                int data = readUnsignedByte();
                buffer[1] = (byte) data;
                len = 2;
                break;

            case 'i':
            case 'm':
                // Group count followed by three bytes per entry
                int groupSize = readUnsignedByte();
                buffer[1] = (byte) groupSize;
                len = 2;

                // A group count of 4 reads 12 bytes. The largest count, 255, needs 2 + 765 = 767
                // bytes, which fits the 1024-byte buffer.
                int bLen = groupSize * 3;
                len += readFully(buffer, len, bLen);
                break;
        }
        // Read up to the terminating carriage return
        while (true) {
            int b = readUnsignedByte();
            if (b == '\r') {
                // fromBytes copies the bytes, so the buffer can be reused.
                return CanMessage.fromBytes(buffer, 0, len);
            }
            // Expand the buffer
            if (len == buffer.length) {
                byte[] temp = new byte[2 * buffer.length];
                System.arraycopy(buffer, 0, temp, 0, buffer.length);
                buffer = temp;
            }
            buffer[len] = (byte) b;
            len++;
        }
    }

}
