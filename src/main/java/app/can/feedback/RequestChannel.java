package app.can.feedback;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Queue request/send pairs And reads the reply
 *
 */
public abstract class RequestChannel extends ReadingChannel<CanMessage> {

    /**
     * The logging instance
     */
    private static Logger log = Logger.getLogger(RequestChannel.class.getName());

    /**
     * The message reader
     */
    private CanMessageReader reader;

    /**
     * Creates a new channel
     *
     * @param stream the stream pair to use
     * @param error  the error listener
     */
    public RequestChannel(StreamPair stream, ErrorListener error) {
        super("Can-PC-Schnitte", stream, error);
        // The reader shares the channel's input stream.
        reader = new CanMessageReader(stream.getInput());
    }

    /**
     * Checks a received message and dispatches it as event if it is not the expected reply
     *
     * @param response    the received message or {@code null}
     * @param commandType the response type to match
     * @return {@code true} if the message is the expected reply
     */
    private boolean tryMatch(CanMessage response, MessageType commandType) {
        // A null response means the read timed out, so the caller keeps waiting.
        if (response != null) {
            if (commandType.matches(response)) {
                return true;
            }
            // A message that does not match is not lost: it is logged and dispatched as an event.
            if (log.isLoggable(Level.FINE)) {
                log.fine("Intermediate event: " + response);
            }

            // Send event as well
            enqueue(response);
        }
        // Look for another message
        return false;
    }

    /**
     * Sends a message and waits for the matching reply
     *
     * @param message the message to send
     * @return the reply or {@code null} if failed
     */
    public final synchronized CanMessage sendAndWait(CanMessage message) {
        // The method is synchronized, so concurrent requests cannot interleave their writes or
        // consume each other's replies. Every request ends with carriage return 13, the terminator
        // the reader scans for.
        this.write(message, 13);
        MessageType commandType = message.getType();
        // Types that are not valid are sent without waiting, and the result is null.
        if (!commandType.isValid()) {
            return null;
        }

        // Total read timeout
        final int timeout = 1000;
        // This always evaluates to 2000 ms. With timeout / 2 = 500, an unanswered request is
        // resent at about 500, 1000 and 1500 ms, then given up after 2000 ms.
        final int totalTimeout = Math.max(timeout, 2000);
        // totalTime stays at the first send, while sentTime moves with each resend.
        long totalTime = System.currentTimeMillis();
        long sentTime = totalTime;
        CanMessage response = this.poll(sentTime + timeout / 2);

        // Look for matching response
        while (!tryMatch(response, commandType)) {
            long now = System.currentTimeMillis();

            // Total timeout
            if (now > totalTime + totalTimeout) {
                log.warning("Total timeout on request: " + message);
                return null;
            }
            // Check if we have to resend
            if (now > sentTime + timeout / 2) {
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Resending request: " + message);
                }
                this.write(message, 13);
                sentTime = System.currentTimeMillis();
            }
            response = this.poll(sentTime + timeout / 2);
        }
        return response;
    }

    /**
     * Sends a message of the given type and waits for the reply
     *
     * @param type the message type to send
     * @return the reply or {@code null} if failed
     */
    public final CanMessage request(MessageType type) {
        CanMessage message = CanMessage.fromType(type);
        return this.sendAndWait(message);
    }

    @Override
    public final void flushInput() throws IOException {
        // Drop one pending message
        synchronized (this) {
            // At most one pending message is dropped and logged here, before the base flush.
            if (this.hasData()) {
                CanMessage msg = next();
                log.fine("Skipped message: " + msg);
            }
        }
        super.flushInput();
    }

    @Override
    protected final synchronized CanMessage next() {
        // Synchronized on the channel like sendAndWait, so two reads through nextMessage never
        // overlap.
        return reader.get();
    }

}
