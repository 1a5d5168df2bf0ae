package app.control.driver;

import app.io.BufferedStreamReader;
import app.util.TextFormatter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts input data to Z21/BrivoMex protocol packets.
 *
 */

public final class Z21PacketReader extends XpressNetReader {
    
    private static Logger logger = Logger.getLogger(XpressNetReader.class.getName());
    
    /**
     * Creates a new Z21PacketReader.
     *
     * @param input a stream for input data
     */
    public Z21PacketReader(BufferedStreamReader input) {
        this(input, 128);
    }
    
    /**
     * Creates a new Z21PacketReader.
     *
     * @param input   a stream for input data
     * @param bufsize the initial size of the packet buffer
     */
    public Z21PacketReader(BufferedStreamReader input, int bufsize) {
        super(input);
    }
    
    @Override
    public XpressNetMessage get() {
        // Little-endian length that includes its own two bytes.
        int len = readLength();
        // A frame shorter than 4 bytes cannot hold the header, so its remaining bytes are skipped
        // and null is returned.
        if (len < 4) {
            logger.warning("Z21 Message too short " + len);
            skipBytes(len - 2);
            return null;
        } else {
            // The two length bytes are already consumed, so len now counts header and payload
            // only.
            len -= 2;
            ensureCapacity(len);
            fill(0, len);
            // The first two bytes form the header whose value is the message code.
            XpressNetMessage resp = slice(len, 2);
            int code = resp.getDataInt();
            // XBUS messages
            if (code == 0x40) {
                // Checksum check
                len--;
                // len was reduced by one to exclude the checksum byte; e.g. frame length 9 leaves
                // 6, so bytes 2 to 5 are summed.
                int cs = checksum(2, len - 2);
                if (cs != resp.getFirstDataByte()) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning(TextFormatter.toBinary(cs, 8, "Checksum not correct: "));
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("Wrong message: " + resp);
                        }
                    }
                    // Packets with a bad checksum are dropped and the caller gets null.
                    return null;
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Reading: " + resp);
            }
            return resp;
        }
    }
    
    protected final int readLength() {
        return readUnsignedByte() | readUnsignedByte() << 8;
    }
    
}
