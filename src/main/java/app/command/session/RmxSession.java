package app.command.session;

import app.control.ErrorListener;
import app.control.ReadingChannel;
import app.control.StreamPair;
import dcc.packet.DccPacket;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.List;
import java.util.logging.Logger;

/** Provides basic functionality implementing messaging protocol. Provides support for two message operations. **/

public abstract class RmxSession extends ReadingChannel<RmxMessage> {

    /** Logger for this class **/
    private static Logger logger = Logger.getLogger(RmxSession.class.getName());

    private final RmxMessageReader reader;
    private final RmxMessageWriter writer;

    /**
     * Creates session with specified streams and specifier for type of connection. The legacy option uses
     * a different address, but does not require check sums in messages.
     */
    public RmxSession(StreamPair streams, ErrorListener handler, boolean legacy) {

        super("RMX", streams, handler);

        // Legacy sessions use address 124 without checksums. Others use 125 with checksums. Reader
        // and writer must agree on both, or no frame matches.
        int address = legacy ? 124 : 125;
        boolean calcChecksum = !legacy;

        reader = new RmxMessageReader(streams.getInput(), address, calcChecksum);
        writer = new RmxMessageWriter(streams.getOutput(), address, calcChecksum);
    }

    /**
     * Reads until maxlen milliseconds have passed and hands each message to dispatch. It stops at
     * the first null from readUntil.
     */
    private void drain(int maxlen) {

        long lmax = System.currentTimeMillis() + maxlen;
        while (true) {
            RmxMessage msg2 = poll(lmax);
            if (msg2 != null) {
                enqueue(msg2); // events read while waiting go to the event thread
            }
            else {
                break;
            }
        }
    }

    /**
     * Determines, if servant message is an intermediate answer to a request according to its type. Additionally, send data must be compared to check,
     * if it qualifies
     */
    private boolean isUnexpected(RmxMessage msg, RmxMessage msg2) {

        if (msg2 == null) {
            return false;
        }
        RmxMessageType type1 = msg.type();
        RmxMessageType type2 = msg2.type();

        boolean result = false;

        switch (type2) {
            case STATUS:
                if (type1 != type2 && type1 != RmxMessageType.CONTROL) {
                    result = true;
                }
                break;
            case READ:
                if (type1 != type2 || msg2.intAt(0) != msg.intAt(0)) {
                    result = true;
                }
                break;
            case MULTIPLEX_CHANNEL:
                if (type1 != type2 || msg2.intAt(0) != msg.intAt(0)) {
                    result = true;
                }
                break;
            case LOC_DATABASE:
            case LOC_FUNCTIONS:
            case LOC_SPEED:
                if (type1 != type2) {
                    result = true;
                }
                break;
            default: result = false;
        }
        return result;
    }

    /**
     * Sends a request an waits for the corresponding response. The method accepts intermediate answers according to the request type.
     * If the response is not an ack, the method returns this immediately.
     */
    public final synchronized RmxMessage sendAndWait(RmxMessage msg) {

        dispatch(msg);

        long lmax = System.currentTimeMillis() + 2000L;
        RmxMessage msg2 = poll(lmax);

        while (msg2 != null) {

            RmxMessageType type = msg2.type();
            if (type == RmxMessageType.NACK) {
                RmxErrorCode errorCode = RmxErrorCode.fromCode(msg2.byteAt(0));
                // A busy control channel is not an error. The session drains events for 160 ms,
                // then resends the request under the same deadline.
                if (errorCode == RmxErrorCode.CONTROL) {
                    logger.config("Waiting on release of control channel");
                    drain(160);
                    dispatch(msg); // now send again
                    msg2 = poll(lmax);
                }
                else {
                    logger.warning("Error: " + errorCode + ", " + msg);
                    return msg2;
                }
            }
            else if (!isUnexpected(msg, msg2)) {
                return msg2;
            }
            else {
                enqueue(msg2); // events read while waiting go to the event thread
                msg2 = poll(lmax);
                // This logs the newly read message, not the one just forwarded.
                logger.fine("Intermediate event: " + msg2);
            }
        }
        logger.warning("Timeout on request: " + msg);
        return null;
    }

    /**
     * Messages pass through filter fil until fil accepts one or a timeout occurs. Without an ACK,
     * and with data byte 0 other than 1, the result is an immutable empty list.
     */
    public final synchronized List<RmxMessage> sendAndCollect(RmxMessage msg, RmxMessageFilter fil) {

        List<RmxMessage> result;
        RmxMessage reply = sendAndWait(msg);

        // Check response for valid commands

        if (reply != null && (reply.type() == RmxMessageType.ACK || (reply.byteAt(0) == 1))) {

            // Data bytes 1-2 give only the initial list capacity, and only when more than 2 data
            // bytes exist.
            int max = reply.dataLength() > 2 ? reply.intAt(1) : 0;
            long lmax = System.currentTimeMillis() + 2000L;

            RmxMessage msg2 = poll(lmax);
            List<RmxMessage> tmp = ListFactory.newList(max);
            while (msg2 != null && !fil.accepts(msg2)) {
                if (isUnexpected(msg, msg2)) {
                    enqueue(msg2); // events read while waiting go to the event thread
                    logger.fine("Intermediate event: " + msg2);
                }
                else if (fil.collects(msg2)) {
                    // The deadline is renewed after each collected message but not after
                    // intermediate events.
                    lmax = System.currentTimeMillis() + 2000L;
                    tmp.add(msg2);
                }
                msg2 = poll(lmax);
            }
            // The message that ends collection is added only if fil also collects it.
            if (msg2 != null && fil.collects(msg2)) { // filter last message
                tmp.add(msg2);
            }
            result = tmp;
        }
        else {
            result = ImmutableList2.empty();
        }
        return result;
    }

    public final boolean sendRaw(DccPacket packet) {

        // dccMessage throws IllegalArgumentException for payloads outside 2 to 5 bytes.
        RmxMessage msg = RmxMessage.dccMessage(packet);
        return sendAndCheckAck(msg);
    }

    /**
     * An ACK means the real reply follows, so it waits a fresh 2000 ms for the first
     * non-intermediate message. A NACK is logged and returned as well.
     */
    public final synchronized RmxMessage sendAndWaitReply(RmxMessage msg) {

        RmxMessage reply = sendAndWait(msg);
        if (reply == null || reply.type() != RmxMessageType.ACK) {
            return reply;
        }

        long lmax = System.currentTimeMillis() + 2000L;
        RmxMessage msg2 = poll(lmax);

        while (msg2 != null) {

            if (isUnexpected(msg, msg2)) {
                enqueue(msg2); // events read while waiting go to the event thread
                msg2 = poll(lmax);
                logger.fine("Intermediate event: " + msg2);
            }
            else {
                if (msg2.type() == RmxMessageType.NACK) {
                    RmxErrorCode errorCode = RmxErrorCode.fromCode(msg2.byteAt(0));
                    logger.warning("Error: " + errorCode + ", " + msg);
                }
                return msg2;
            }
        }
        logger.warning("Timeout on request: " + msg);
        return null;
    }

    public final boolean sendAndCheckAck(RmxMessage msg) {

        RmxMessage reply = sendAndWait(msg);
        // A NACK, a timeout or any other reply gives false.
        return (reply != null && reply.type() == RmxMessageType.ACK);
    }

    /** Sends message to the servant **/
    protected final synchronized void dispatch(RmxMessage msg) {
        writer.handle(msg);
    }

    @Override
    protected final synchronized RmxMessage next() {
        return reader.get();
    }
}
