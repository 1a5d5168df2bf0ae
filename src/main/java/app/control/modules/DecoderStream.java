/*
 * Byte-level protocol named "P50" over a stream pair. It writes single bytes or byte pairs no
 * closer together than a minimum interval, and it reads replies as 16-bit words passed through
 * BitUtils.reverseShortBits. Writes synchronize on the stream object itself. Command-and-reply
 * reads also hold a separate lock, so two reads cannot interleave their commands and replies. The
 * reply buffer is shared by those reads and is only touched under that lock.
 */
package app.control.modules;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.control.StreamProtocol;
import app.util.BitUtils;
import app.util.Sleeper;

import java.io.EOFException;
import java.io.IOException;

public final class DecoderStream extends StreamProtocol {

    private final Object lock = new Object();
    private final int minIntervalMs;
    private long lastWriteTime;
    /**
     * Sized for 31 two-byte words, the most readFeedbacks ever requests.
     */
    private final byte[] buffer = new byte[62];

    public DecoderStream(StreamPair streams, ErrorListener listener, int minIntervalMs) {
        super("P50", streams, listener);
        this.minIntervalMs = minIntervalMs;
        this.lastWriteTime = System.currentTimeMillis();
    }

    /**
     * Sleeps only for what remains of the interval since the last write. For example, with an
     * interval of 50 ms and 20 ms elapsed, it sleeps 30 ms. An interval of 0 or less disables the
     * wait.
     */
    private synchronized void waitMinInterval(int interval) {
        if (interval <= 0) {
            return;
        }
        long elapsed = System.currentTimeMillis() - this.lastWriteTime;
        if (elapsed < (long) interval) {
            Sleeper.sleepMillis((long) interval - elapsed);
        }
    }

    private int byteAt(int index) {
        return this.buffer[index] & 0xFF;
    }

    /**
     * Short reads are accumulated until the full length arrives, so the result is always the
     * requested length; end of stream raises EOFException instead.
     */
    private int readFully(int length) throws EOFException {
        int read;
        int total = 0;
        while (total < length) {
            read = this.input.read(this.buffer, total, length - total);
            if (read < 0) {
                throw new EOFException();
            }
            total += read;
        }
        return total;
    }

    private int readWord(int offset) {
        // The first byte is the high byte.
        int word = byteAt(offset) << 8 | byteAt(offset + 1);
        return BitUtils.reverseShortBits(word);
    }

    public int readFeedbacks(int command, int[] values) throws IOException {
        // Capped at 31 so that two bytes per value fit the 62-byte buffer.
        int max = Math.min(values.length, 31);
        int index;
        synchronized (this.lock) {
            this.writeByte(command);
            // If no reply arrives within 100 ms, returns 0 and leaves values untouched.
            if (this.input.waitForBytes(100L) <= 0) return 0;
            int total = this.readFully(max * 2);
            int count = total / 2;
            for (index = 0; index < count; ++index) {
                values[index] = this.readWord(index * 2);
            }
        }
        // The loop ends with index equal to count, the number of words actually stored.
        return index;
    }

    public synchronized void writeByte(int value) throws IOException {
        this.waitMinInterval(this.minIntervalMs);
        this.output.write(value);
        this.output.flush();
        // Stamped after flush, so the next write's spacing is measured from when this one
        // finished.
        this.lastWriteTime = System.currentTimeMillis();
    }

    public synchronized void writePair(int first, int second) throws IOException {
        this.waitMinInterval(this.minIntervalMs);
        this.output.write(first);
        this.output.write(second);
        this.output.flush();
        this.lastWriteTime = System.currentTimeMillis();
    }

    public int readCv(int command) throws IOException {
        synchronized (this.lock) {
            this.writeByte(command);
            this.readFully(2);
            return this.readWord(0);
        }
    }

    public void writeCv(int value) throws IOException {
        // Sends the low byte first: 0x1234 goes out as 0x34 then 0x12.
        this.writePair(0xFF & value, 0xFF & value >>> 8);
    }
}
