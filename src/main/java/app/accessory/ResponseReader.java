package app.accessory;

import app.control.StreamReader;
import app.io.BufferedStreamReader;

/**
 * Reads LoDi packets from a stream.
 */
public final class ResponseReader extends StreamReader<Packet> {

    /** The header buffer. */
    private final byte[] buffer = new byte[2];

    /**
     * Creates a response reader on the given input.
     * 
     * @param in the input to read from
     */
    public ResponseReader(BufferedStreamReader in) {
        super(in);
    }

    @Override
    public Packet get() {
        // read packet length
        readFully(buffer, 0, 2);
        // Big-endian length prefix, the same format PacketEncoder writes.
        int length = (buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF);

        // At least 3 bytes, so header reads on short packets stay inside the buffer. Unread bytes
        // remain zero.
        byte[] buf = new byte[Math.max(length, 3)];
        readFully(buf, 0, length);
        return new Packet(buf);
    }
}
