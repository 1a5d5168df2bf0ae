package app.accessory;

import app.control.ErrorListener;
import app.control.Frame;
import app.control.ReadingChannel;
import app.control.StreamPair;
import app.codec.CodecAlphabets;
import app.util.Sleeper;
import app.codec.CodecAlphabet;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads from an input stream, sends to an output stream.
 */
public abstract class RequestSender extends ReadingChannel<Packet> {

    private static final Logger logger34 = Logger.getLogger(RequestSender.class.getName());

    private static final CodecAlphabet options = CodecAlphabets.standard();

    /** The response reader. */
    private final ResponseReader reader;

    /** The sequence counter. */
    private final AtomicInteger counter = new AtomicInteger(0);

    /** The retry interval in milliseconds. */
    private final int retryInterval;

    /**
     * Creates a new device requester with given send and receive streams.
     * 
     * @param streams the streams for communication
     * @param listener the error listener for errors from client side
     * @param retryInterval the retry interval to use in milliseconds
     */
    public RequestSender(StreamPair streams, ErrorListener listener, int retryInterval) {
        super("LoDi", streams, listener);
        this.reader = new ResponseReader(streams.getInput());
        this.retryInterval = retryInterval;
    }

    /**
     * Sends the given request to the network and waits for the expected response, handles events as well.
     * 
     * @param request the request to send
     * @return a response or <code>null</code> if a timeout is reached
     */
    private synchronized Packet exchange(Packet request) {
        // Synchronized, so there is only one exchange at a time per sender, and sequence matching
        // is not interleaved.
        send(request);

            long time = System.currentTimeMillis();
            // The total deadline is four retry intervals. For example, 500 ms gives 2000 ms
            // overall, with each wait lasting up to 500 ms.
            long end = time + (retryInterval << 2);
            for (;;) {
                // add delay between single timeouts
                long mark = time + retryInterval;
                Packet response = poll(mark);
                if (response != null) {
                    MessageType type = response.getType();
                    if (type.isEvent()) {
                        // Events are dispatched but do not end the wait. They still count against
                        // the total deadline.
                        enqueue(response);
                        if (logger34.isLoggable(Level.FINE))
                            logger34.fine("Intermediate event before response " + response);
                        time = System.currentTimeMillis();
                        if (time >= end) {
                            logger34.warning("Total timeout (event) for request " + request);
                            break;
                        }
                        continue;
                    } else {
                        // Responses for other requests are skipped until the deadline.
                        if (!response.matchesRequest(request)) {
                            time = System.currentTimeMillis();
                            if (time >= end) {
                                logger34.warning("Total timeout (other) for request " + request);
                                break;
                            }
                            continue;
                        } else if (type.isAck()) {
                            // Only an ACK is ever returned, and every other outcome gives null.
                            return response;
                        } else if (type.isBusy()) {
                            if (logger34.isLoggable(Level.FINE))
                                logger34.warning("Busy, resend request " + request);
                            // BUSY waits 25 ms and resends while the total deadline has not
                            // passed.
                            Sleeper.sleepMillis(25L);
                            if (System.currentTimeMillis() >= end) {
                                logger34.warning("Total timeout (busy) for request " + request);
                                break;
                            }
                            send(request);
                        } else {
                            // NACK, or any other matching non-ACK type, ends the exchange.
                            logger34.warning("Wrong request " + request);
                            break;
                        }
                    }
                } else {
                    if (System.currentTimeMillis() >= end) {
                        logger34.warning("Total timeout (null) on request " + request);
                        break;
                    }

                    // Silence for one retry interval triggers a resend.
                    send(request);
                }
                time = System.currentTimeMillis();
            }

        return null;
    }

    /**
     * Returns the next sequence to use.
     * 
     * @return the next sequence number
     */
    private final int nextSequence() {
        return counter.getAndIncrement();
    }

    /**
     * Sends a channel frame to the network.
     * 
     * @param data the channel frame
     * @return the response from the device
     */
    public final Packet send(Frame data) {
        // Each track packet uses a new sequence number.
        return exchange(Packet.createTrack(nextSequence(), data));
    }

    /**
     * Sends a REQ message with the specified parameters.
     * 
     * @param command the UDP command
     * @param message the described text of the message
     * @param addr optional parameters for the message
     * @return the response from the device
     */
    public final Packet sendText(Command command, String message, int... addr) {
        // The extra ints are argument bytes placed before the text count byte, and the sequence
        // goes in the address byte.
        return exchange(Packet.createText(MessageType.REQ, command, nextSequence(), message, options, addr));
    }

    /**
     * Sends a command to the device and returns its response.
     * This sends a REQ message with the given parameters.
     * 
     * @param command the type of the request
     * @param params the parameters describing the message
     * @return the response packet
     */
    public final Packet sendCommand(Command command, int... params) {
        return exchange(Packet.createData(MessageType.REQ, command, nextSequence(), params));
    }

    /**
     * Sends a command to the device and returns whether the response was successful, throwing away the response.
     * This sends a REQ message with the given parameters.
     * 
     * @param command the type of the request
     * @param params the parameters describing the message
     * @return <code>true</code> if the response was received successfully, <code>false</code> otherwise
     */
    public final boolean trySendCommand(Command command, int... params) {
        // True only when an ACK arrived.
        return exchange(Packet.createData(MessageType.REQ, command, nextSequence(), params)) != null;
    }

    @Override
    public final synchronized Packet next() {
        // Reads exactly one length-prefixed packet from the stream.
        return reader.get();
    }
}
