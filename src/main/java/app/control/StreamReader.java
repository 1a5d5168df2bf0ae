package app.control;

import app.message.bytes.BinaryMessage;
import lombok.SneakyThrows;

import java.io.EOFException;
import java.io.InputStream;

public abstract class StreamReader <M extends BinaryMessage> implements MessageSource<M> {

    // ----------------------------------------------------------------
    // Fields
    // ----------------------------------------------------------------

    /** The input stream to read bytes from.
     *  Derived classes may use this input instance directly via {@link InputStream} methods
     *  rather then making use of the convenience {@link #readFully(byte[], int, int)}.
     */
    protected final InputStream     input;

    protected StreamReader(InputStream is) {
        super();
        input = is;
    }

    /** Reads from the input stream.
     *  In contrast to {@link java.io.InputStream#read(byte[], int, int)} the method
     *  either reads all bytes requested from the input stream or it throws
     *  an {@link EOFException}, if the stream has ended in the meantime.
     *
     * @param buffer	the byte array to read into
     * @param offset    offset into buffer where the first byte is to be placed
     * @param length    the number of bytes to read
     * @return the number of bytes read into the {@code buffer}
     */
    @SneakyThrows
    protected final int readFully(byte[] buffer, int offset, int length) {
        int inx;
        int read;
        for (inx=0; inx < length; inx += read) {
            read = input.read(buffer, offset+inx, length-inx);
            if (read < 0)
                throw new EOFException("Reader input ended");
        }
        return inx;
    }

    @SneakyThrows
    protected final void skipBytes(int count) {
        // Zero or negative counts skip nothing.
        input.skipNBytes(count);
    }

    @SneakyThrows
    public final int available() {
        return input.available();
    }

    /** Reads an unsigned byte which a value in the range [0..255] from the input stream.
     *  @return the byte value as a positive {@code int}
     */
    @SneakyThrows
    protected final int readUnsignedByte() {
        // End of stream throws instead of returning -1, so callers always get 0..255.
        int b = input.read();
        if (b < 0)
            throw new EOFException("No protocol input");
        return b;
    }

    protected final int readUnsignedShort() {
        // Little-endian: the left operand reads first and becomes the low byte. Bytes 0x34, 0x12
        // give 0x1234.
        return readUnsignedByte() | readUnsignedByte() << 8;
    }

}
