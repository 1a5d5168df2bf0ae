/*
 * Reads one length-prefixed reply frame from the buffered input and wraps its payload in an
 * S88Message.
 */
package app.booster;

import app.control.StreamReader;
import app.io.BufferedStreamReader;

public final class ReplyReader extends StreamReader<S88Message> {
    private final byte[] buffer = new byte[2];

    public ReplyReader(BufferedStreamReader input) {
        super(input);
    }

    @Override
    public S88Message get() {
        byte[] buffer = this.buffer;
        this.readFully(buffer, 0, buffer.length);
        // two byte big-endian length prefix
        int length = 0xFF00 & buffer[0] << 8 | 0xFF & buffer[1];
        byte[] data = new byte[length];
        this.readFully(data, 0, data.length);
        return new S88Message(data);
    }
}
