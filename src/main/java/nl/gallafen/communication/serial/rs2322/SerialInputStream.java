/*
 * Reads a Serial/IO port by polling its receive count. Each read waits until bytes are ready or
 * the stream is closed, then takes at most the ready count, so getData is not asked for more than
 * the port holds.
 */
package nl.gallafen.communication.serial.rs2322;

import Serialio.SerialPort;

import java.io.InputStream;

/**
 * Input stream wrapping a Serial/IO {@link SerialPort}.
 */
public final class SerialInputStream extends InputStream {

    private final SerialPort port;
    private volatile boolean closed;

    public SerialInputStream(SerialPort port) {
        this.port = port;
        // Resets the receive timeout to 0, overriding the value connect set.
        port.setTimeoutRx(0);
    }
    
    private int closedValue() {
        return closed ? -1 : 0;
    }

    private synchronized int awaitData() {
        while (!closed) {
            int ready = port.rxReadyCount();
            if (ready > 0) return ready;
            try {
                wait(0, 100_000); // i.e. 0.1 ms
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and ends the read as end of stream.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return -1;
    }

    @Override
    public synchronized int available() {
        return port.rxReadyCount();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            // Closing this stream closes the port it shares with the connection and the output
            // stream.
            port.close();
        }
    }

    @Override
    public synchronized int read() {
        if (awaitData() < 0) return -1;
        return port.getByte();
    }
    
    @Override
    public synchronized int read(byte[] data, int start, int length) {
        if (length == 0) return closed ? -1 : 0;
        int avail = awaitData();
        if (avail < 0) return -1;
        if (length > avail) length = avail;
        int value = port.getData(data, start, length);
        return value > 0 ? value : closedValue();
    }
}
