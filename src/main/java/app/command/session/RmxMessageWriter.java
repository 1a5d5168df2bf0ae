package app.command.session;

import app.control.Handler;
import app.message.bytes.BinaryMessage;
import lombok.SneakyThrows;

import java.io.OutputStream;

/**
 * Writes RMX messages to servant. Message data come as arrays and are processed to stream together with additional
 * information.
 */
public final class RmxMessageWriter implements Handler {

    /** Ausgabestream **/
    private final OutputStream out;

    private final int address;
    private final boolean checksumEnabled;

    public RmxMessageWriter(OutputStream out, int address, boolean checksumEnabled) {

        this.out = out;
        this.address = address;
        this.checksumEnabled = checksumEnabled;
    }

    /**
     * SneakyThrows lets IOExceptions from the stream propagate unchecked.
     */
    @Override
    @SneakyThrows
    public void handle(BinaryMessage msg) {

        int n = msg.count();
        // Example: a 3-byte message with a checksum gives length 6.
        int len = checksumEnabled ? n + 3 : n + 2; // message + (start byte, length byte + checksum byte)
        out.write(address);
        out.write(len);
        msg.writeTo(out);
        if (checksumEnabled) {
            // The checksum is the XOR of address, length and message bytes. XORing the whole frame
            // therefore gives 0, which is what the reader checks.
            int code = len ^ address;
            for (int i = 0; i < n; i++) {
                code ^= msg.getUnsignedByte(i);
            }
            out.write(code);
        }
        // Each frame is flushed so that it leaves at once.
        out.flush();
    }

}
