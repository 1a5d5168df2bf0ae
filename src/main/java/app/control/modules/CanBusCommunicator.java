/*
 * Sends CAN frames over a stream pair and blocks until a matching reply arrives, resending after
 * each per-command timeout. Incoming frames come from a CanFrameReader through next, and the
 * inherited poll with a deadline hands them to sendRequest, readMatching and requestAll. A message
 * that does not match the awaited reply is treated as an intermediate event and passed to
 * requestAll, which sends it and gathers its own replies. The methods that poll are synchronized
 * on the instance, so one exchange at a time reads the incoming stream, and nested calls re-enter
 * the same lock.
 */
package app.control.modules;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import app.util.ListFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Blocking request and response communication with Marklin devices over CAN. */
public abstract class CanBusCommunicator extends ReadingChannel<CanMessage> {
    private static Logger LOG = Logger.getLogger(CanBusCommunicator.class.getName());

    private final CanFrameReader reader;
    /**
     * Set to true in the constructor, so sendRequest takes the resend branch.
     */
    private final boolean resendEnabled;

    public CanBusCommunicator(StreamPair streams, ErrorListener listener) {
        super("Marklin CAN", streams, listener);
        reader = new CanFrameReader(streams.getInput());
        resendEnabled = true;
    }

    /**
     * Returns the first message the filter matches, polling in 500 ms slices for up to 2000 ms in
     * total; null means the total timeout passed. Each unmatched message goes through
     * matchesFilter to requestAll before the next poll.
     */
    private synchronized CanMessage readMatching(CanResponseFilter filter) {
        long now = System.currentTimeMillis();
        long deadline = now + 2000L;
        CanMessage result = poll(now + 500L);
        while (!matchesFilter(result, filter)) {
            now = System.currentTimeMillis();
            if (now >= deadline) {
                LOG.warning("Total timeout on read batch response");
                return null;
            }
            // This may be an intermediate event, or a real response.
            result = poll(now + 500L);
        }
        return result;
    }

    private boolean matchesReply(CanMessage other, CanMessage request) {
        if (other != null) {
            if (other.isResponseTo(request)) return true;
            else if (LOG.isLoggable(Level.FINE)) LOG.fine("Intermediate event: " + other);
            requestAll(other);
        }
        return false;
    }

    private boolean matchesFilter(CanMessage other, CanResponseFilter filter) {
        if (other != null) {
            if (filter.isMatch(other)) return true;
            else if (LOG.isLoggable(Level.FINE)) LOG.fine("Intermediate event: " + other);
            requestAll(other);
        }
        return false;
    }

    /**
     * Wait in ms for one attempt; sendRequest allows twice this overall but never less than 2000
     * ms, so READ_CONFIG 3000 gives 6000 and the default 500 gives 2000.
     */
    private int getTimeout(CanMessage message) {
        switch (message.getCommand()) {
            case READ_CONFIG:
                return 3000;
            case WRITE_CONFIG:
            case VERIFY:
            case CONFIG_REQUEST:
            case STATUS_CONFIG:
                return 1000;
            case BIND:
                return 2000;
            default:
                return 500;
        }
    }

    /**
     * Reads filter matches until one is final, adding each message the filter collects, and adds
     * the final one too if it is collected. A null reply or a timeout in readMatching ends the
     * loop and keeps what was gathered so far.
     */
    public final synchronized List<CanMessage> sendAndCollect(CanMessage request, CanResponseFilter filter) {
        List<CanMessage> result = ListFactory.newList();
        CanMessage reply = sendRequest(request);
        matchesFilter(reply, filter);
        while (reply != null && !filter.isFinal(reply)) {
            if (filter.isCollected(reply)) result.add(reply);
            reply = readMatching(filter);
        }
        if (reply != null && filter.isCollected(reply)) result.add(reply);
        return result;
    }

    /**
     * Only full 13-byte frames, the size CanMessage allocates, count as ready.
     */
    @Override
    protected final boolean isReady(CanMessage obj) {
        return obj != null && obj.count() == 13;
    }

    public final synchronized CanMessage sendRequest(CanMessage request) {
        // Uses the inherited send, because send in this class goes back through sendRequest and
        // would recurse.
        super.send(request);
        // A message flagged as a response expects no reply, so nothing is awaited.
        if (request.isResponse()) return null;
        int timeout = getTimeout(request);
        long deadline = Math.max(timeout * 2L, 2000L);
        long now = System.currentTimeMillis();
        long end = now + deadline;
        // Each attempt waits until its own timeout, then the request is sent again and the attempt
        // window restarts, until the overall end passes and null is returned.
        if (resendEnabled) {
            while (true) {
                CanMessage reply = poll(now + timeout);
                if (matchesReply(reply, request)) return reply;
                long current = System.currentTimeMillis();
                if (current >= end) {
                    LOG.warning("Total timeout on request: " + request);
                    return null;
                } else if (current >= now + timeout) {
                    if (LOG.isLoggable(Level.WARNING)) LOG.warning("Resending request: " + request);
                    // Repeat the request after each timeout
                    super.send(request);
                    now = System.currentTimeMillis();
                }
            }
        } else {
            // Wait for a reply to the single request until the deadline
            while (true) {
                CanMessage reply = poll(end);
                if (matchesReply(reply, request))
                    return reply;
                else if (System.currentTimeMillis() >= end) {
                    LOG.warning("Total timeout on request: " + request);
                    return null;
                }
            }
        }
    }

    /**
     * True when sendRequest got a reply before its deadline.
     */
    public final boolean isAcknowledged(CanMessage message) {
        return sendRequest(message) != null;
    }

    /**
     * Collects the reply plus further responses that arrive within 500 ms of the last new one, and
     * the window restarts for each new response. Non-responses go to a nested requestAll, and a
     * response already in the list is skipped without resetting the window.
     */
    public final synchronized List<CanMessage> requestAll(CanMessage request) {
        List<CanMessage> result = ListFactory.newList();
        CanMessage reply = sendRequest(request);
        while (reply != null) {
            long deadline = System.currentTimeMillis() + 500L;
            result.add(reply);
            do {
                reply = poll(deadline);
                if (reply == null) {
                    break;
                } else if (!reply.isResponse()) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Intermediate event: " + reply);
                    requestAll(reply);
                } else if (result.contains(reply)) {
                    if (LOG.isLoggable(Level.FINE)) LOG.fine("Duplicate message: " + reply);
                } else break;
            } while (true);
        }
        return result;
    }

    /**
     * Blocks like sendRequest, resends included, before returning.
     */
    public final void send(CanMessage message) {
        // Simply discard the reply
        isAcknowledged(message);
    }

    /**
     * Frames come from the reader built in the constructor; it returns null when no valid length
     * byte is found within 13 shifted bytes.
     */
    @Override
    protected final synchronized CanMessage next() {
        return reader.get();
    }
}
