/*
 * Reads an FTDI device by polling its receive queue. Each read waits until bytes are queued or the
 * device is closed, then asks the native read for no more than the queued count. Closing the
 * stream closes the device itself, for every user of it.
 */
package nl.gallafen.ftdi.usb;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapping an {@link FtdiDevice FTDI USB-Serial device}.
 */
public final class FtdiInputStream extends InputStream {

    private final FtdiDevice device;
    private final byte[] buffer;

    public FtdiInputStream(FtdiDevice device) {
        this.device = device;
        buffer = new byte[1];
    }
    
    private int closedValue() {
        return isClosed() ? -1 : 0;
    }

    private synchronized int awaitData() throws IOException {
        while (!isClosed()) {
            int ready = device.getQueueStatus();
            if (ready > 0) return ready;
            try {
                wait(0, 100_000); // i.e. 0.1 ms
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and ends the read as end of stream.
                return -1;
            }
        }
        return -1;
    }
    
    private boolean isClosed() {
        return device.isClosed();
    }

    @Override
    public synchronized int available() throws IOException {
        if (isClosed()) return 0;
        return device.getQueueStatus();
    }

    @Override
    public void close() throws IOException {
        device.close();
    }

    @Override
    public synchronized int read() throws IOException {
        if (awaitData() < 0) return -1;
        // Reuses the one-byte buffer through the bulk read; the monitor is reentrant, so the
        // nested synchronized call does not block.
        if (read(buffer, 0, 1) <= 0) return closedValue();
        // Masks the byte to 0-255 so that a byte of 0xFF is not taken for -1.
        return buffer[0] & 0xff;
    }
    
    @Override
    public synchronized int read(byte[] data, int start, int length) throws IOException {
        if (length == 0) return closedValue();
        int avail = awaitData();
        if (avail < 0) return -1;
        if (length > avail) length = avail;
        int value = device.read(data, start, length);
        return value > 0 ? value : closedValue();
    }
}
