package app.control.modules;

import app.control.StreamReader;
import app.io.BufferedStreamReader;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads Marklin commands of up to 13 bytes length without separators. */
public final class CanFrameReader extends StreamReader<CanMessage> {
    private static Logger LOG = Logger.getLogger(CanFrameReader.class.getName());

    /**
     * 26 bytes holds a 13-byte frame plus up to 12 shifted bytes.
     */
    private final byte[] buffer = new byte[26];

    public CanFrameReader(BufferedStreamReader reader) {
        super(reader);
    }

    @Override
    public CanMessage get() {
        // We first read the header...
        int offset = 0;
        int i = readFully(buffer, 0, 5);
        int len = buffer[4] & 0xFF;
        // ...and while the length byte is invalid, we shift in one more byte.
        while (len > 8) {
            len = readUnsignedByte();
            buffer[i++] = (byte) len;
            // After 13 shifts without a length of 0..8, the frame is dropped as null.
            if (++offset >= 13) {
                if (LOG.isLoggable(Level.WARNING))
                    LOG.warning("Cannot find correct DLC in CAN message");
                return null;
            }
        }
        // Always 8 more bytes are read, whatever the length byte says, because frames have a fixed
        // size of 13.
        int length = 8;
        readFully(buffer, i, length);
        // Length is always 13 at this point, so no check needed
        CanMessage result = CanMessage.fromBytes(buffer, offset, 13);
        if (offset > 0 && LOG.isLoggable(Level.WARNING))
            LOG.warning("CAN message shifted with offset=" + offset + " -> " + result);
        return result;
    }

}
