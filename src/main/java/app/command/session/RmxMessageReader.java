package app.command.session;

import app.control.Checksum;
import app.control.StreamReader;
import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads RMX messages received from servant. Prepares messages from read data. **/
public final class RmxMessageReader extends StreamReader<RmxMessage> {

    /** Logger für diese Klasse **/
    private static Logger logger = Logger.getLogger(RmxMessageReader.class.getName());

    private final int address;

    /** Flag for checksum test**/
    private final boolean checksumEnabled;

    /** Pufferspeicher für das Erzeugen von Nachrichten durch das Lesen. **/
    private final byte[] buffer;

    public RmxMessageReader(BufferedStreamReader in, int address, boolean checksumEnabled) {

        super(in);
        this.address = address;
        this.checksumEnabled = checksumEnabled;
        // 256 bytes hold any frame whose length fits in the one-byte length field.
        buffer = new byte[0x100];
    }

    @Override
    public RmxMessage get() {

        // interpret stream and build array of byte data
        // RMX frames are conform to length data in header
        int b = readUnsignedByte();
        // Skips bytes until the start byte equals the address. It returns null instead of waiting
        // when nothing more is available.
        while (b != address) {
            int n = available();
            if (n == 0) { // nothing more to read
                return null;
            }
            b = readUnsignedByte();
        }

        b = readUnsignedByte();
        buffer[0] = (byte) address;
        buffer[1] = (byte) b;

        // The length byte counts the whole frame, including the address and length bytes.
        int len = b - 2;
        int result = readFully(buffer, 2, len) + 2;
        // A short read drops the frame.
        if (result != b) { // inconsistency found
            logger.warning("No complete message read");
            return null;
        }

        if (!checksumEnabled) {
            // Without checksums, the message is everything after the two header bytes.
            return RmxMessage.copyRange(buffer, 2, len);
        }

        // The XOR over the whole frame, checksum byte included, must be 0. This matches
        // RmxMessageWriter.
        byte sum = Checksum.xor(buffer, 0, b);
        if (sum != 0) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(TextFormatter.toBinary(sum, 8, "Checksum not correct: "));
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(TextFormatter.toHex(buffer, 0, b, "Wrong message: ", " "));
                }
            }
            return null;
        }
        // b - 3 drops the checksum. Example: with b = 6 the message is 3 bytes, the type and 2
        // data bytes.
        return RmxMessage.copyRange(buffer, 2, b - 3);
    }
}
