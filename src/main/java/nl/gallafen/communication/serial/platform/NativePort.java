/*
 * Wraps a native serial handle as a port that takes its line settings from the inherited settings
 * class and offers stream views of itself. The constructor opens the device by name, and connect
 * then applies data bits, stop bits, parity, flow control and baud rate, raises DTR and clears the
 * closed flag. The stream objects returned here call back into readBytes, writeBytes, available,
 * flush and close. The atomic closed flag is the shared state: it ends the read and write loops
 * and lets close call closePort once.
 */
package nl.gallafen.communication.serial.platform;

import app.io.StreamException;
import app.util.Sleeper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.gallafen.communication.serial.AbstractSerialSettings;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.NativeSerial;

public final class NativePort extends AbstractSerialSettings {
    /**
     * Starts false, is set by close and is cleared again by connect; canSend reads it, so every
     * read and write loop checks it on each pass.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final NativeSerial nativePort;

    public NativePort(String portName, String baudRate, int dataBits) throws IOException {
        super(baudRate, dataBits);
        nativePort = NativeSerial.openPort(portName);
    }

    @Override
    public boolean canSend() {
        return !this.isClosed();
    }

    @Override
    public OutputStream getOutputStream() {
        return new PortOutputStream(this);
    }

    @Override
    public InputStream getInputStream() {
        return new PortInputStream(this);
    }

    // Polls the native port until data arrives, the stream ends or the port is closed.
    public int readBytes(byte[] b, int off, int len) throws EOFException {
        // canSend is simply the negation of isClosed, so a close from another thread ends this
        // poll and the caller gets -1.
        for (;this.canSend();) {
            int count = nativePort.read2(b, off, len);
            if (count > 0) {
                return count;
            }

            // A zero count means no data yet, so the loop yields and polls again; a negative count
            // from the native read ends the loop and is reported as -1.
            if (count < 0) {
                break;
            }

            Thread.yield();
        }

        return -1;
    }

    /**
     * Returns how many bytes were written, which is less than len only when the port closes
     * mid-loop, or -1 on a native error. Example: len 10, first write2 returns 4, so off moves by
     * 4 and remaining is 6; a second call returning 6 gives 10.
     */
    public int writeBytes(byte[] b, int off, int len) throws EOFException {
        if (len == 0) {
            return 0;
        }

        int remaining = len;
        while(remaining > 0 && this.canSend()) {
            int rc = this.nativePort.write2(b, off, remaining);
            if (rc < 0) {
                return -1;
            }

            off += rc;
            remaining -= rc;
            Thread.yield();
        }

        return len - remaining;
    }

    @Override
    public void close() throws StreamException {
        // compareAndSet makes repeated or concurrent close calls reach closePort only once.
        if (this.closed.compareAndSet(false, true)) {
            nativePort.closePort();
        }
    }

    @Override
    public void connect() throws IOException {
        FlowControl flowControl = this.getFlowControl();
        nativePort.applyParams(this.getDataBits(),
                this.getStopBits(),
                this.getParity(),
                this.getFlowControl());

        nativePort.applyBaudRate(this.getBaudRate());
        nativePort.applyDtr(true);
        // Reopens the gate checked by canSend, so reads and writes work again after connect.
        closed.set(false);
        // Raises RTS when the flow control uses it, then waits 50 ms.
        if (flowControl.usesRts()) {
           nativePort.applyRts(true);
            Sleeper.sleepMillis(50L);
        }
    }

    public int available() throws StreamException {
        return nativePort.bytesAvailable();
    }

    public void flush() throws StreamException {
        nativePort.flush();
    }

    public boolean isClosed() {
        return closed.get();
    }
}
