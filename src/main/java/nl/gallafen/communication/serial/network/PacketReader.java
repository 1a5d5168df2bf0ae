/*
 * Reads length-prefixed packets from an input stream on its own thread and hands each one to
 * handlePacket, which subclasses supply. Every frame is a four-byte big-endian size followed by
 * that many bytes, and those bytes become the whole packet data. start launches the thread; stop
 * or any read failure ends the loop, and a failure also closes the given Closeable.
 */
package nl.gallafen.communication.serial.network;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Logger;

public abstract class PacketReader {

    private static Logger LOG = Logger.getLogger(PacketReader.class.getName());

    private final byte[] header = new byte[4];
    private final InputStream input;
    private final Thread thread;
    private final Closeable closeable;

    private volatile boolean closed;

    public PacketReader(InputStream input, int bufferSize, Closeable closeable) {
        this.input = new BufferedInputStream(input, bufferSize);
        this.thread = new ReaderThread(this, "Serial packet reader");
        this.thread.setPriority(Thread.NORM_PRIORITY + 3);

        this.closeable = closeable;
    }

    public PacketReader(InputStream input, Closeable closeable) {
        this(input, 4096, closeable);
    }

    /**
     * Loops because read may return fewer bytes than asked; a negative count means end of stream
     * and becomes an EOFException.
     */
    private int readFully(byte[] b, int offset, int len) throws IOException {
        int total = 0;

        while (total < len) {
            int count = this.input.read(b, offset + total, len - total);

            if (count < 0) {
                throw new EOFException("Reader input ended");
            }

            total += count;
        }

        return total;
    }

    private byte[] readPayload(int size) throws IOException {
        // Starts with at most 4096 bytes and doubles toward size only as data arrives, so a large
        // header value does not allocate everything up front. Once filled, the array is exactly
        // size long, and a size of 0 gives an empty array.
        byte[] data = new byte[Math.min(size, 4096)];
        int total = 0;

        while (total < size) {
            if (total == data.length) {
                data = Arrays.copyOf(data, (int) Math.min(size, (long) data.length * 2));
            }

            int count = this.input.read(data, total, data.length - total);

            if (count < 0) {
                throw new EOFException("Reader input ended");
            }

            total += count;
        }

        return data;
    }

    private Packet readPacket() throws IOException {
        this.readFully(header, 0, header.length);


        // Builds the size big-endian; skipping the shift while size is 0 changes nothing, since 0
        // shifted stays 0. Header bytes 00 00 01 02 give 258.
        int size = 0;

        for (int i = 0; i < this.header.length; ++i) {
            if (size > 0) {
                size <<= 8;
            }

            size |= this.header[i] & 0xFF;
        }

        // A first header byte of 0x80 or more sets the sign bit, so the frame is rejected and the
        // loop stops.
        if (size < 0) {
            throw new IOException("Invalid packet size: " + size);
        }

        byte[] data = this.readPayload(size);

        return new Packet(data);
    }

    /**
     * closed is checked only between packets, so the loop ends after the packet being read unless
     * that read fails.
     */
    public final void stop() {
        this.closed = true;

        this.thread.interrupt();
    }

    /**
     * Override this method to handle a packet that was read.
     */
    protected abstract void handlePacket(Packet packet);

    public final boolean isStopped() {
        return this.closed;
    }

    /**
     * Runs on ReaderThread, and handlePacket runs there too, so a slow handler delays the next
     * read.
     */
    final void readLoop() {

        while (!isStopped()) {
            try {
                Packet packet = readPacket();

                this.handlePacket(packet);

            } catch (IOException ex) {
                // Any IOException, including end of stream or a bad size, ends reading for good:
                // the Closeable is closed and the loop exits without setting closed.
                LOG.warning("Stop reading messages");

                try {
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            }

        }
    }

    public final void start() {
        this.thread.start();
    }
}
