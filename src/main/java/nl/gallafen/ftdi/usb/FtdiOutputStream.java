/*
 * Writes to an FTDI device, repeating native writes until the whole range is sent or the device is
 * closed. flush does nothing, and close closes the device itself.
 */
package nl.gallafen.ftdi.usb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Output stream wrapping an {@link FtdiDevice FTDI USB-Serial device}.
 */
public final class FtdiOutputStream extends OutputStream {

    private static Logger LOG = Logger.getLogger(FtdiOutputStream.class.getName());

    private final byte[] singleByte = new byte[1];
    private final FtdiDevice device;

    public FtdiOutputStream(FtdiDevice device) {
        this.device = device;
    }

    private boolean isClosed() {
        return device.isClosed();
    }

    @Override public void close() throws IOException {
        device.close();
    }

    @Override public void flush() {
    }

    @Override public void write(int value) throws IOException {
        singleByte[0] = (byte) value;
        write(singleByte, 0, 1);
    }

    @Override public void write(byte[] data, int start, int length) throws IOException {
        int wrote = 0;
        while (!isClosed() && (wrote < length)) {
            int amount = length - wrote;
            int result = device.write(data, start + wrote, amount);
            // A short write is logged and the loop resumes after the bytes that were sent: if 6 of
            // 10 bytes are written, the remaining 4 are sent from start + 6.
            if (result != amount) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("Not all " + amount + " bytes written for FTDI device stream: " + result);
                }
            }
            wrote += result;
        }
    }
}
