package app.control;

import app.io.BufferedStreamReader;
import app.message.bytes.BinaryMessage;
import app.text.TextCharset;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LineReader <M extends BinaryMessage> extends StreamReader<M> {

    // Logging
    // ----------

    private static Logger   logger = Logger.getLogger(LineReader.class.getName());

    // Fields
    // --------

    protected final TextCharset     decoder;

    protected       byte[]          buffer;

    public LineReader(BufferedStreamReader is, TextCharset decoder) {
        // Default initial buffer of 128 bytes, doubled on demand.
        this(is, decoder, 128);
    }
    public LineReader(BufferedStreamReader is, TextCharset decoder, int initialBuffer) {
        super(is);
        this.decoder = decoder;
        this.buffer = new byte[initialBuffer];
    }

    /** Reads a line worth of bytes into the buffer at the given offset.
     *
     * @param ofs   the offset into the buffer
     * @param limit the maximum number of bytes to read
     * @return the number of bytes read
     */
    private int readInto(int ofs, int limit) {
        // Both constructors take a BufferedStreamReader, so this cast holds.
        return ((BufferedStreamReader) input).readLine(buffer, ofs, limit);

    }

    /** Doubles the size of the buffer preserving the contents.
     *
     * @return the new length of the {@link #buffer} byte array.
     */
    private int growBuffer() {
        byte[] curr = buffer;
        int    cap = curr.length;
        // Doubles the capacity, e.g. 128 to 256. The content so far is kept, so the line continues
        // at the same offset.
        byte[] grow = new byte[cap<<1];
        System.arraycopy(curr, 0, grow, 0, cap);
        buffer = grow;
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Buffer adapted to " + cap +" bytes");
        }
        return grow.length;
    }
    /** Reads an arbitrary length text line into the internal buffer.
     *
     * @return the line length excluding the newline character and a preceding
     *          carriage return, or {@code -1} if no more bytes could be read.
     *
     */
    protected final int findLineEnd() {
        int blimit = buffer.length;
        int ofs = 0;
        // Try to read into the existing buffer
        for (int len = readInto(ofs, blimit); len > 0; len = readInto(ofs, blimit-ofs)) {
            ofs += len;
            // The line length excludes the newline and a preceding carriage return. Example:
            // "ab\r\n" gives ofs 4 and length 2.
            if (buffer[ofs-1] == '\n')    // Current content already reached newline
                return  (ofs - 1) - (ofs >= 2 && buffer[ofs-2] == '\r' ? 1 : 0);
            // Newline not yet reached
            if (ofs < blimit)
                continue;   // There is room left in the internal buffer
            // There is no room for more data in the buffer
            // Double the buffer capacity and retrieve more bytes, if possible
            blimit = growBuffer();
            // Continue processing with the new buffer content
        }
        // Reached when a read yields no bytes before a newline. Bytes already read without a
        // newline are not returned.
        return -1;
    }
    /** Read the next line worth of bytes as a {@link String}
     *
     * @return the next text line, or {@code null} if none could be read
     */
    public final String readLine() {
        int ll = findLineEnd();
        // Decodes only bytes 0..ll, so leftover buffer content from longer earlier lines is
        // ignored.
        return ll < 0 ? null : decoder.decode(buffer, 0, ll);
    }

}
