/*
 * Payload filter that writes the port into the first two bytes, high byte first. E.g. port 258
 * writes 1 and 2 and returns 260.
 */
package app.booster;

import app.io.PayloadFilter;

class TwoByteEncoder implements PayloadFilter {

    @Override
    public int offset() {
        return 2;
    }

    @Override
    public int filter(byte[] data, int port) {
        data[0] = (byte) (port >> 8);
        data[1] = (byte) (port & 0xff);
        return port + offset();
    }

}
