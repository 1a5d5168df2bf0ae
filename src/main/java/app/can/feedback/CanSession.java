package app.can.feedback;

import app.control.AbstractController;
import app.control.PowerState;
import app.control.StreamPair;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstraction of the communication to a Can-Pc Module
 *
 */
public final class CanSession extends AbstractController {

    /**
     * The logging instance
     */
    private static Logger log = Logger.getLogger(CanSession.class.getName());

    /**
     * The queue with the updates
     */
    private final RequestChannel messages;

    /**
     * The known count of modules
     */
    private int moduleCount;

    /**
     * Creates a new communication proxy
     *
     * @param st      the stream connection
     * @param creator the station factory
     */
    public CanSession(StreamPair st, CanSessionFactory creator) {
        super(creator);
        creator.getHandler();
        // The channel hands unsolicited messages back to this session through sendNodes, and the
        // factory serves as its error listener.
        messages = new EventForwarder(this, st, creator);
    }

    /**
     * Sends the register message
     */
    private void sendRegister() {
        messages.request(MessageType.REGISTER);
    }

    /**
     * Requests the configuration information
     */
    private void requestConfig() {
        CanMessage response = messages.request(MessageType.CONFIG);
        if (response != null) {
            handleConfig(response);
        }
    }

    /**
     * Requests the version information
     */
    private void requestVersion() {
        CanMessage response = messages.request(MessageType.VERSION);
        if (response != null) {
            handleVersion(response);
        }
    }

    /**
     * Handles the configuration information
     *
     * @param msg the message
     */
    private void handleConfig(CanMessage msg) {
        // Byte 1 of a config message holds the module count as an unsigned byte, so 0 to 255.
        moduleCount = msg.getUnsignedByte(1);
        if (log.isLoggable(Level.FINE)) {
            log.fine("Total module count=" + moduleCount);
        }
    }

    /**
     * Handles the feedback reports
     *
     * @param msg the message
     */
    private void handleFeedbacks(CanMessage msg) {
        // Layout: type byte, count byte, then three bytes per entry (address, value high, value
        // low).
        int len = msg.count();
        int count = msg.getUnsignedByte(1);
        int pos = 2;
        // A count of 2 needs at least 2 + 2 * 3 = 8 bytes. A shorter message is dropped whole, so
        // no partial set of feedbacks is applied.
        if (len < 2 + count * 3) {
            log.warning("Feedback message to small: " + msg);
        } else {
            for (int i = 0; i < count; i++) {
                int addr = msg.getUnsignedByte(pos++);
                // The value is big-endian 16 bit: bytes 0x12 and 0x34 give 0x1234, which is 4660.
                int val = (msg.getUnsignedByte(pos++) << 8) | msg.getUnsignedByte(pos++);
                setFunctionValue(addr, val);
            }
            log.finer("Feedbacks processed");
        }
    }

    /**
     * Handles the version information
     *
     * @param msg the message
     */
    private void handleVersion(CanMessage msg) {
        // Reply to version request
        String version = msg.getText();
        // The text spans the whole message, with the type character included.
        sendText(version);
        if (log.isLoggable(Level.CONFIG)) {
            log.config("CanDigitalBahn version: " + version);
        }
    }

    @Override
    public void flush() {
        dispatch(PowerState.GO);
    }

    @Override
    protected void initializeDevices() {
        messages.closeOnce();
    }

    @Override
    public void setTimeout(int modAddr) {
        // This only logs the module address; no request is sent.
        if (log.isLoggable(Level.FINE)) {
            log.fine("Check feedback module " + modAddr);
        }
    }

    /**
     * Handles the generic event
     *
     * @param reply the reply message
     */
    void sendNodes(CanMessage reply) {
        MessageType type = reply.getType();
        switch (type) {
            case INPUT:
            case MODULES:
                // Feedback messages are applied only while hasFeedbacks() is true. Otherwise they
                // are ignored.
                if (hasFeedbacks()) {
                    handleFeedbacks(reply);
                }
                break;

            case VERSION:
                // Version and config can also arrive unsolicited; they update the same state as a
                // direct reply.
                log.fine("Version via event");
                handleVersion(reply);
                break;

            case CONFIG:
                log.fine("Config via event");
                handleConfig(reply);
                break;

            default:
                // Any other type is logged and dropped.
                if (log.isLoggable(Level.INFO)) {
                    log.info("Unknown message: " + reply);
                }
                break;
        }

    }

    @Override
    public void getOutput() throws IOException {
        // Pending input is discarded first, so a stale message is not taken as the reply to the
        // requests that follow.
        messages.flushInput();
        sendRegister();
        requestVersion();
        // Config is requested under the same hasFeedbacks() condition that gates feedback handling.
        if (hasFeedbacks()) {
            requestConfig();
        }
        flush();
    }

    @Override
    public void close() throws IOException {
        // END is not a valid type, so sendAndWait writes it and returns null without waiting for a
        // reply.
        messages.request(MessageType.END);
        super.close();
    }

    @Override
    public void stop() {
        dispatch(PowerState.STOP);
    }

}
