/*
 * Presents a NativePort as an OutputStream that hands writes to the port's writeBytes loop; close
 * closes the underlying port, so closing either stream ends both.
 */
package nl.gallafen.communication.serial.platform;

import app.io.StreamException;

import java.io.EOFException;
import java.io.OutputStream;

public final class PortOutputStream extends OutputStream {
    private final byte[] singleByte = new byte[1];
    private final NativePort port;

    public PortOutputStream(NativePort nativePort) {
        port = nativePort;
    }

    @Override
    public void close() throws StreamException {
        port.close();
    }

    @Override
    public void flush() throws StreamException {
        port.flush();
    }

    @Override
    public void write(int b) throws EOFException {
        // The cast keeps only the low 8 bits, so 0x1FF is sent as 0xFF, through the shared
        // one-byte buffer.
        singleByte[0] = (byte) b;
        this.write(singleByte, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws EOFException {
        port.writeBytes(b, off, len);
    }
}
