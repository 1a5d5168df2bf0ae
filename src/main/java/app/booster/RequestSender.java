/*
 * Sends a request over the stream pair and waits for the reply that answers it. Replies that
 * arrive in between but answer something else are queued back for normal event handling. Incoming
 * frames are read through ReplyReader in next().
 */
package app.booster;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RequestSender extends ReadingChannel<S88Message> {

    private static Logger LOG = Logger.getLogger(RequestSender.class.getName());
    private final ReplyReader reader;
    private final int timeoutMillis;

    public RequestSender(StreamPair streams, ErrorListener listener, int timeoutMillis) {
        super("\u00B5CON", streams, listener);
        this.reader = new ReplyReader(streams.getInput());
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Synchronized, so each sender has at most one request outstanding at a time.
     */
    public final synchronized S88Message sendAndAwait(S88Message message) {
        send(message);
        long start = System.currentTimeMillis();
        // the whole exchange may take at most four times the single reply timeout
        long deadline = (this.timeoutMillis << 2) + start;

        while (true) {
            // The argument is an absolute time one timeout after the last send or the last event,
            // so each wait restarts when something arrives.
            S88Message reply = this.poll(start + this.timeoutMillis);
            // A null or NACK reply leads to a resend unless the total deadline has passed. With a
            // 500 ms timeout and a silent device, sends happen near 0, 500, 1000 and 1500 ms, and
            // null is returned near 2000 ms.
            if (reply != null && reply.getType() != CommandCode.NACK) {
                if (reply.isResponseTo(message)) {
                    return reply;
                }

                // Unrelated events do not cause a resend; the request stays outstanding and only
                // the wait window restarts.
                this.enqueue(reply);
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Intermediate event before response " + reply);
                }

                start = System.currentTimeMillis();
                if (start >= deadline) {
                    LOG.warning("Total timeout (event) for request " + message);
                    return null;
                }
                continue;
            }

            if (System.currentTimeMillis() >= deadline) {
                LOG.warning("Total timeout (null or nack) on request " + message);
                return null;
            }

            this.send(message);
            start = System.currentTimeMillis();
        }
    }

    @Override
    public final synchronized S88Message next() {
        return this.reader.get();
    }
}
