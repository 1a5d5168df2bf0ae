package app.control.driver;

import app.io.PayloadFilter;

/**
 * The framer implementation for the Z21 protocol.
 *
 */

public class Z21Framer implements PayloadFilter {
    
    @Override
    public int offset() {
        // The payload starts at byte 0, so the length prefix stays in the packet.
        return 0;
    }
    
    /**
     * Returns the offset of the first incomplete packet in the given data buffer.
     *
     * @param buffer the data to analyze
     * @param available the number of bytes to analyze
     * @return the index of the first incomplete packet in the buffer
     */
    @Override
    public int filter(byte[] buffer, int available) {
        // Returns the number of bytes that form whole packets; e.g. lengths 6 and 8 with 10 bytes
        // available return 6.
        int pos = 0;
        // All packets are > 3 bytes
        if (available < 4) {
            return pos;
        }
        while (true) {
            // Little-endian 16-bit length that includes its own two bytes.
            int blockLen = buffer[pos] & 0xff | (buffer[pos + 1] & 0xff) << 8;
            // A length below 4 is invalid, so scanning stops there.
            if (blockLen < 4) {
                return pos;
            }
            int next = blockLen + pos;
            if (next > available) {
                break;
            }
            pos = next;
        }
        return pos;
    }
}
