package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.lang.System.arraycopy;

/**
 * A thread-safe reader that holds an intermediate buffer filled by its own thread from one or many reads
 * of a source. Buffered information may be read subsequently by other threads in a producer/consumer fashion.
 */
public abstract class BufferedStreamReader extends InputStream implements Sentinel {

    private static final Logger LOG = Logger.getLogger(BufferedStreamReader.class.getName());

    /**
     * This is atomic so that close interrupts the thread only once, even when called from several
     * threads.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Thread thread;
    /**
     * This hands a failure from the reader thread to consumers; each exception is reported to one
     * caller.
     */
    private AtomicReference<IOException> error = new AtomicReference<>();
    private byte[] buffer;
    // A mark is 'valid' if its position value is non-negative.
    private int markPos = -1;
    // Read-ahead limit of the mark.
    private int markLimit;
    // Position of the next byte to read.
    private int readPos;
    // Position after the last buffered byte.
    private int writePos;

    // The monitor of this instance guards the buffer and is used for waiting on new data.

    /**
     * Creates a reader with the default thread priority. The reader requires to be started.
     *
     * @param priority size of each chunk read from the source
     * @param bufferSize initial size of internal buffer in bytes
     * @param source a concise description of data source, used as the thread name
     */
    protected BufferedStreamReader(final int priority, final int bufferSize, final String source) {
        // The value 9 goes to Thread.setPriority, which accepts 1 to 10.
        this(priority, bufferSize, source, 9);
    }

    /**
     * Creates a reader with a custom thread priority. The reader requires to be started.
     *
     * @param priority size of each chunk read from the source
     * @param bufferSize initial size of internal buffer in bytes
     * @param source a concise description of data source, used as the thread name
     * @param threadPriority the thread priority
     */
    protected BufferedStreamReader(final int priority, final int bufferSize, final String source, final int threadPriority) {
        buffer = new byte[bufferSize];
        thread = new ReaderThread(this, source, priority);
        thread.setPriority(threadPriority);
        // A daemon thread does not keep the JVM running. The thread starts only in start().
        thread.setDaemon(true);
    }

    /**
     * Returns -1 when the reader is closed or the wait is interrupted. Otherwise it returns the
     * count after waiting, which is 0 after a timeout.
     */
    private synchronized int waitOnce(final long timeout) {
        // Check for an exception stored by the reader thread.
        if (checkError()) return -1;
        // wait releases the monitor so append can add data and notify.
        try { wait(timeout); }
        catch (InterruptedException ix) {
            // This restores the interrupt flag that the exception cleared.
            Thread.currentThread().interrupt();
            return -1;
        }
        return available();
    }

    private boolean checkError() {
        // getAndSet clears the error, so only the first caller gets it; later callers see the
        // closed state.
        final IOException iox = error.getAndSet(null);
        // Rethrown without declaration, as the calling methods declare no checked exceptions.
        if (iox != null) throw sneakyThrow(iox);
        return isClosed();
    }

    /**
     * One second is the timeout for read, readLine and skip. After it, they return -1, or 0 for
     * skip, even on an open reader.
     */
    private int waitForBytes() { return waitForBytes(1_000); }

    /**
     * Thread-safe function for polling the amount of available bytes.
     *
     * @param timeout the longest time to wait if no bytes are available
     * @return the amount of immediately available bytes, or {@code -1} for an error or a closed reader
     */
    public synchronized int waitForBytes(final long timeout) {
        final int n = available();
        // Waits only when nothing is buffered. The monitor is reentrant, so waitOnce can be called
        // from here.
        return n > 0 ? n : waitOnce(timeout);
    }

    /**
     * Reads the next chunk from the source, called repeatedly by the reader thread.
     *
     * @param buffer a temporary buffer for reads
     * @return number of the read bytes, {@code 0} for nothing to append, negative for the end of the source
     */
    protected int fill(final byte[] buffer) throws IOException { return -1; }

    final void runReader() {
        try {
            // A failed preparation is stored for consumers and the reader is closed, so runLoop
            // does no reads.
            fillOnce();
        }
        catch (IOException iox) {
            error.set(iox);
            closeQuietly();
        }
    }

    /**
     * Reads chunks from the source and appends them to the buffer until the reader is closed or the source ends.
     *
     * @param bufferSize size of a single read chunk
     */
    protected final void runLoop(final int bufferSize) {
        // One chunk array serves the whole loop. append copies out of it, so reusing it is
        // harmless.
        final byte[] buf = new byte[bufferSize];
        while (!isClosed()) {
            try {
                final int n = fill(buf);
                // A zero count appends nothing and the loop runs again.
                if (n > 0)
                    append(buf, 0, n);
                else if (n < 0) {
                    closeQuietly();
                    break;
                }
            }
            catch (IOException iox) {
                // The error is stored before closing, so a consumer's next wait throws it rather
                // than returning -1.
                error.set(iox);
                closeQuietly();
                break;
            }
        }
        logTermination();
    }

    /**
     * Appends a block to the internal buffer, shifting or enlarging the buffer when needed, and wakes up
     * waiting readers. Bytes behind a valid mark are preserved.
     *
     * @param buf the source buffer
     * @param off offset
     * @param len block length (nonnegative)
     */
    protected final synchronized void append(final byte[] buf, final int off, final int len) {
        if (len == 0) return;
        boolean isMark = markPos >= 0;
        // A mark read past its limit is dropped, so its bytes need not be kept.
        if (isMark && readPos - markPos > markLimit) {
            markPos = -1;
            isMark = false;
        }
        // This is the oldest byte to keep: the mark if it is valid, otherwise the read position.
        final int base = isMark ? markPos : readPos;
        final int rem = writePos - base;
        if (rem == 0) {
            // Everything has been consumed, so writing restarts at the front without copying.
            readPos = writePos = 0;
            if (isMark) markPos = 0;
        }
        int free = buffer.length - writePos;
        if (free < len) {
            // The buffer is enlarged only if moving the kept bytes to the front still leaves too
            // little room. For example, with length 1024, base 0, writePos 1000 and len 100, only
            // 24 bytes are free, so the new size is max(2048, 1124) = 2048.
            if (free + base < len) {
                final int size = Math.max(buffer.length * 2, buffer.length + len);
                final byte[] newBuffer = new byte[size];
                arraycopy(this.buffer, base, newBuffer, 0, rem);
                buffer = newBuffer;
                LOG.config("Buffer enlarged to " + size + " bytes");
            }
            else {
                // For example, with length 1024, base 600, writePos 1000 and len 100, moving the
                // 400 kept bytes to the front frees 624 bytes.
                arraycopy(buffer, base, buffer, 0, rem);
                if (LOG.isLoggable(Level.FINE))
                    LOG.fine("Buffer of " + rem + " bytes shifted");
            }
            // Positions are rebased by base, so the kept bytes start at 0.
            writePos = rem;
            if (isMark) {
                readPos -= markPos;
                markPos = 0;
            }
                   else readPos = 0;
        }
        arraycopy(buf, off, buffer, writePos, len);
        writePos += len;
        // This wakes consumers blocked in waitOnce.
        notifyAll();
    }

    /**
     * Returns the amount of remaining bytes that can be pulled immediately from the buffer.
     *
     * @return the number of accessible bytes
     */
    @Override
    public final synchronized int available() { return writePos - readPos; }

    /**
     * Reads available bytes up to and including a line feed, waiting for some bytes if none are available.
     *
     * @param buf the target buffer
     * @param off offset
     * @param len length of the target buffer
     * @return either the count of read bytes (including the terminator) or {@code -1} for EOF
     */
    public final synchronized int readLine(final byte[] buf, int off, final int len) {
        // Returns at once without waiting for data.
        if (len == 0) return 0;
        final int avail = waitForBytes();
        if (avail <= 0) return -1;
        final int max = len < avail ? len : avail;
        int pos = 0;
        for (; pos < max; ++pos) {
            final byte b = buffer[readPos++];
            buf[off + pos] = b;
            // The count includes the line feed. For buffered "ab\ncd" and len 10, it returns 3 and
            // leaves "cd".
            if (b == '\n') return pos+1;
        }
        // Without a line feed, the line is cut at len or at the number of available bytes.
        return max;
    }

    /**
     * Prepares the source before the reader thread starts its reading loop.
     *
     * @throws IOException if the preparation fails
     */
    protected void fillOnce() throws IOException {}

    protected final void logTermination() {
        if (LOG.isLoggable(Level.CONFIG)) LOG.config(thread.getName() + " thread terminates.");
    }

    /**
     * Marks this reader as closed and interrupts its thread.
     *
     * @throws IOException if closing fails
     */
    @Override
    public void close() throws IOException {
        // Only the first call interrupts the thread.
        if (closed.compareAndSet(false,true)) thread.interrupt();
    }

    protected final void closeQuietly() {
        // A failure while closing is printed, not thrown.
        try { close(); }
        catch (IOException iox) { iox.printStackTrace(); }
    }

    /**
     * Removes the contents of the internal buffer that were not previously consumed.
     *
     * @return a new block of data, or {@code null} if nothing is buffered
     */
    public final synchronized byte[] drain() {
        final int len = writePos - readPos;
        if (len == 0) return null;
        final byte[] result = new byte[len];
        System.arraycopy(this.buffer, readPos, result, 0, len);
        // All buffered bytes are consumed; the mark is left as it was.
        readPos = writePos;
        return result;
    }

    /**
     * Starts the reader thread. The preparation runs here, before the thread starts, so bytes that
     * arrive after start() are kept.
     */
    public void start() { runReader(); thread.start(); }

    /**
     * Indicates whether this reader has been closed.
     *
     * @return {@code true} for a closed reader
     */
    public final boolean isClosed() { return closed.get(); }

    @Override
    public synchronized void mark(final int limit) {
        if (!isClosed()) {
            // A mark request on a closed reader is ignored.
            markPos = readPos;
            markLimit = limit;
        }
    }

    @Override
    public final boolean markSupported() { return true; }

    @Override
    public final synchronized int read() {
        // The mask keeps byte values in 0..255, so -1 only ever means no data.
        return waitForBytes() <= 0 ? -1 : buffer[readPos++] & 0xFF;
    }

    @Override
    public final synchronized int read(byte[] buf, int off, int len) {
        if (len == 0) return 0;
        final int avail = waitForBytes();
        if (avail <= 0) return -1;
        // Copies no more than is buffered and never waits for the rest.
        if (len >= avail) len = avail;
        arraycopy(buffer, readPos, buf, off, len);
        readPos += len;
        return len;
    }

    /**
     * Moves the read position back to the mark.
     *
     * @throws IOException if the stream has not been marked or the limit was exceeded
     */
    @Override
    public synchronized void reset() throws IOException {
        if (markPos < 0)
            throw new IOException("Stream not marked or invalidated");
        // This is checked here too because append drops such a mark only when more data arrives.
        if (readPos - markPos > markLimit)
            throw new IOException("Stream invalidated");
        readPos = markPos;
    }

    @Override
    public final synchronized long skip(final long n) {
        final int avail = waitForBytes();
        // The skip is clamped to the buffered bytes; a negative n skips nothing.
        final int len = avail <= 0 ? 0 : (int) Math.max(0L, Math.min(avail, n));
        readPos += len;
        return len;
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws X {
        // The unchecked cast lets a checked exception pass without a throws clause.
        throw (X) thrown;
    }

}
