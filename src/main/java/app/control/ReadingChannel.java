package app.control;

import app.message.bytes.BinaryMessage;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * This abstract classes implements the basic reader logic.
 * <p>
 * In addition to {@link EventChannel} it adds a reading thread.
 * Inherited are the event enqueueing infrastructure used to
 * fetch events from a potentially different thread and pass them
 * to a thread internal handler method.
 *
 * @param <M> the message type
 */
public abstract class ReadingChannel <M extends BinaryMessage> extends EventChannel<M> { 

    // ----------------------------------------------------------------
    // Logging
    // ----------------------------------------------------------------

    private static Logger logger11 = Logger.getLogger(ReadingChannel.class.getName());

    // ----------------------------------------------------------------
    // Threading
    // ----------------------------------------------------------------

    /** The parallel {@link Thread} for reading messages from the input.
     *  It is started by {@link #flushInput()}.
     */
    private final Thread   readThread;

    // ----------------------------------------------------------------
    // Construction
    // ----------------------------------------------------------------

    /** Constructs the reading channel.
     *
     * @param name      the name used in logging and other informative messages
     * @param streams   the associated input and output streams
     * @param listener  the callback interface to report errornous conditions to
     */
    public ReadingChannel(String name, StreamPair streams, ErrorListener listener) {
        super(name, streams, listener);
        // Unlike the event thread, the read thread is not marked daemon. Priority is 8.
        readThread = new ReadThread(this, name + " read thread");
        readThread.setPriority(Thread.NORM_PRIORITY + 3);
    }

    // ----------------------------------------------------------------
    // Implementation
    // ----------------------------------------------------------------

    /**
     * Fetches an event frame.
     * This method is called from the {@link #readLoop} after
     * confirming, that input has arrived.
     *
     * @return the next message so as to be enqueued to the event thread,
     *          or {@code null} if no data is present
     */
    private synchronized M readMessage() throws IOException {
        // Returns null when hasData reports nothing even though poll signalled input.
        return hasData() ? next() : null;
    }

    /** Closes the channel and interrupts the reader thread. */
    public void closeOnce() {
        super.closeOnce();
        // super.closeOnce has already closed the output and interrupted the event thread.
        readThread.interrupt();
    }

    @Override
    public void flushInput() throws IOException {
        // super.flushInput starts the event thread first, so the consumer runs before the reader
        // enqueues anything.
        super.flushInput();
        readThread.start();
        logger11.finer("Protocol initialized");
    }

    /** The body of the reader thread.
     *  Until closed, the reader polls for input with a timeout of 1000,
     *  and then fetches a single message and enqueues it to the event thread.
     *  The loop terminates if polling reports a close.
     */
    void readLoop() {

        while (!isClosed()) try {
            // Waits up to 1000 for input. Positive means data, zero means timeout and isClosed is
            // checked again, negative means the channel closed.
            int wait = read(1000L);
            if (wait > 0) {
                // Exactly one message is read per successful poll.
                enqueue(readMessage()); //  ... and add it to the queue for the event thread processing
                continue;
            }
            if (wait < 0) {
                logger11.fine("Waiting resulted in close");
                break;
            }

        } catch (IOException e) {
            // I/O errors are reported and the loop keeps running until closed.
            onError(e);

        } catch (Throwable e) {
            // Other Throwables are only logged, so one bad message does not end the read thread.
            logger11.severe("Runtime exception: " + e);
            e.printStackTrace();
        }
        logger11.fine("Read thread terminates");
    }
}
