/*
 * Presents a NativePort as an InputStream; reads block by polling in the port's readBytes, and
 * close closes the whole port, which the output stream shares.
 */
package nl.gallafen.communication.serial.platform;

import app.io.StreamException;

import java.io.EOFException;
import java.io.InputStream;

public final class PortInputStream extends InputStream {
    private final byte[] singleByte = new byte[1];
    private final NativePort port;

    public PortInputStream(NativePort nativePort) {
        port = nativePort;
    }

    @Override
    public int available() throws StreamException {
        return port.available();
    }

    @Override
    public void close() throws StreamException {
        port.close();
    }

    @Override
    public int read() throws EOFException {
        // A result of 0 or less becomes -1. Otherwise the byte is masked to 0..255, so a raw -1
        // byte is returned as 255.
        if (read(this.singleByte, 0, 1) <= 0) {
            return -1;
        }
        return singleByte[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws EOFException {
        return port.readBytes(b, off, len);
    }
}
