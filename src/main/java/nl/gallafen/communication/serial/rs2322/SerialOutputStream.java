/*
 * Writes bytes straight to a Serial/IO port. After close, every write and flush is silently
 * ignored, and a repeated close does nothing.
 */
package nl.gallafen.communication.serial.rs2322;

import Serialio.SerialPort;

import app.util.Sleeper;

import java.io.OutputStream;

/**
 * Output stream wrapping a Serial/IO {@link SerialPort}.
 */
public final class SerialOutputStream extends OutputStream {

    private final SerialPort port;
    /**
     * Set by Rs232Connection.getOutputStream; it is false only on some older Windows versions
     * without RTS handshake.
     */
    private final boolean drainMode;
    private volatile boolean closed;

    public SerialOutputStream(SerialPort port, boolean drainMode) {
        this.port = port;
        this.drainMode = drainMode;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            port.close();
        }
    }

    @Override
    public void flush() {
        if (closed) return;
        if (drainMode) {
            // In drain mode flushing is left to txDrain. Otherwise flush polls every millisecond
            // until the transmit buffer is empty or the stream is closed.
            port.txDrain();
        } else {
            while (!closed && port.txBufCount() > 0) Sleeper.sleepMillis(1L);
        }
    }

    @Override
    public void write(int value) {
        if (closed) return;
        port.putByte((byte) value);
    }

    @Override
    public void write(byte[] data) {
        if (closed) return;
        port.putData(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int start, int length) {
        if (closed) return;
        port.putData(data, start, length);
    }
}
