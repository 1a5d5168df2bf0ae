package app.accessory;

import app.io.PayloadFilter;

/**
 * A LoDi payload filter.
 */
class PacketEncoder implements PayloadFilter {

    @Override
    public int offset() {
        // reserved for packet length
        return 2;
    }

    @Override
    public int filter(byte[] buffer, int limit) {
        // Writes the limit as a big-endian length prefix. For example, limit 300 gives 0x01, 0x2C,
        // the same format ResponseReader reads.
        buffer[0] = (byte) (limit >> 8);
        buffer[1] = (byte) (limit & 0xFF);
        return limit + 2;
    }
}
