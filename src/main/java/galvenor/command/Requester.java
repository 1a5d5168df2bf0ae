/*
 * Request/response channel over a stream pair. Messages go out through send, replies are parsed by
 * a MessageReader whenever the base class calls next, and requestWithTimeout waits for a reply
 * with poll.
 */
package galvenor.command;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

import java.util.logging.Logger;

public abstract class Requester extends ReadingChannel<Message>
{
    private static Logger log = Logger.getLogger(Requester.class.getName());

    private final MessageReader reader;

    public Requester(StreamPair pair, ErrorListener errorHandler)
    {
        super("Galvenor", pair, errorHandler);
        this.reader = new MessageReader(pair.getInput());
    }

    public final Message request(Message message)
    {
        // Default wait of 2000 ms.
        return requestWithTimeout(message, 2000);
    }

    /**
     * Synchronized, so concurrent requests on one instance run one after another; a timeout and an
     * XOR_ERROR reply both yield null.
     */
    public final synchronized Message requestWithTimeout(Message message, int time)
    {
        send(message);
        // poll is given an absolute deadline in milliseconds, not a duration.
        Message result = poll(System.currentTimeMillis() + time);
        if (result == null) {
            log.warning("Timeout on request: " + message);
        } else if (result.getType() == MessageType.XOR_ERROR) {
            log.warning("XOR error in request " + message);
            return null;
        }
        return result;
    }

    /**
     * Sends a message and does not wait for an answer.
     */
    public final void logRequest(Message message)
    {
        send(message);
        log.fine("Request: " + message);
    }

    @Override protected final synchronized Message next()
    {
        return reader.get();
    }
}
