/*
 * Keeps only bits 4 to 7 of a d2xx modem status and shares one cached instance per bit pattern.
 * Bit 4 is CTS, so a status of 0x30 reports clear to send.
 */
package nl.gallafen.ftdi.usb;

public class ModemStatus {

    private static final ModemStatus[] cache;

    static {
        cache = new ModemStatus[16];
        for (int i = 0; i < 16; i += 1) cache[i] = new ModemStatus(i << 4);
    }

    private int bits;

    private ModemStatus(int bits) {
        this.bits = bits;
    }

    public static ModemStatus fromBits(int bits) {
        return cache[(bits >> 4) & 0x0F];
    }

    public boolean isClearToSend() {
        return (bits & 0x10) != 0;
    }
}
