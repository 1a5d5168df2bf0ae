/*
 * Feedback controller for the S88 master. initFeedbacks settles the module configuration, switches
 * event listening on and reads all feedback states once. After that, feedback events update single
 * ports, and the counter at the end of each event is checked against the previous one; a gap
 * triggers a full re-read. Module counts come from the stored config, from the device when that
 * config is empty, or otherwise from the current block. close switches listening off before the
 * base close runs.
 */
package app.booster;

import app.control.StreamPair;
import app.control.station.Feedback;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A controller component for the feedback module.
 *
 */
public final class S88Controller extends S88Base {

    private static final Logger log6 = Logger.getLogger(S88Controller.class.getName());

    private final Feedback config;
    /**
     * The last event counter seen. -1 means none yet, so the first counter is only recorded.
     */
    private volatile int feedbackCounter; // -1

    public S88Controller(StreamPair streams, S88Device dev) {
        super(streams, dev, 250);
        config = dev.getState();
        feedbackCounter = -1;
    }

    private void initConfig() {
        Feedback modules = config;

        // With no stored config, the device is asked for its own. A non-empty reply is kept as is,
        // and nothing is written back.
        if (modules.isEmpty()) {
            S88Message resp = exchange(S88Message.create(CommandCode.GET_CONFIG_MASTER));

            if (resp != null) {
                Feedback current = parseConfigResponse(resp);

                if (current != null && !current.isEmpty()) {

                    if (log6.isLoggable(Level.CONFIG)) {
                        log6.config("Use config in S88-Master: " + current);
                    }

                    return;
                }
            }
        }

        // Reached when a config is stored, or when the device reply is missing, too short or
        // empty.
        setModules(modules);
    }

    private int readFeedbackRecords(S88Message msg, int pos) {
        int len = msg.count();
        // A count byte is followed by count records of three bytes each: module, port and state.
        int count = msg.getUnsignedByte(pos++);

        // A count that overruns the message drops every record. Returning len also skips the
        // counter byte. E.g. with pos 2 and count 2 the records need 8 bytes, so len 8 passes and
        // leaves no counter.
        if (pos + 3 * count > len) {
            if (log6.isLoggable(Level.WARNING)) {
                log6.warning("Illegal record count (" + count + ") in feedback event " + msg);
            }

            return len;
        }

        for (int i = 0; i < count; ++i) {
            int module = msg.getUnsignedByte(pos++);
            int port = msg.getUnsignedByte(pos++);
            int state = msg.getUnsignedByte(pos++);

            // Ports of module m start at (m - 1) * 16, so module 2, port 3 sets index 19. Any
            // nonzero state counts as true.
            setFunctionState((module - 1) * 16 + port, state != 0);

            if (log6.isLoggable(Level.FINER)) {
                log6.finer("Feedback module=" + module + ", port=" + port + ", status=" + state);
            }
        }

        return pos;
    }

    private void setModules(Feedback cfg) {
        int mod1, mod2, mod3;

        if (cfg.isEmpty()) {
            mod1 = getCurrentBlock().getCount();
            mod2 = mod3 = 0;
        } else {
            mod1 = cfg.getByte(0);
            mod2 = cfg.getByte(1);
            mod3 = cfg.getByte(2);
        }

        // The leading and trailing constants are sent as given. Success here means only that a
        // reply came back.
        boolean ok = sendAndCheck(CommandCode.SET_CONFIG_MASTER, 170, 85, mod1, mod2, mod3, 0, 0, 0, 0, 0);

        if (ok && log6.isLoggable(Level.CONFIG)) {
            log6.config("Set S88 modules: I=" + mod1 + ", II=" + mod2 + ", III=" + mod3);
        }
    }

    private void setListening(boolean active) {
        int mode = 0;

        // Mode 2 is used when active on firmware 2.0 or later, and mode 1 on older or unknown
        // firmware. Mode 0 stops listening.
        if (active) {
            mode = 2;

            if (!isSupported(2, 0)) {
                mode = 1;
            }
        }

        if (sendAndCheck(CommandCode.LISTEN, mode)) {

            if (active) {
                log6.config("Start listening for S88 events");
            } else {
                log6.config("Stop listening for S88 events");
            }

        }
    }

    private void handleFeedbackEvent(S88Message msg) {
        int len = msg.count();

        // Messages under three bytes are dropped with a warning.
        if (len < 3) {
            if (log6.isLoggable(Level.WARNING)) {
                log6.warning("Feedback message too short " + msg);
            }

            return;
        }

        int pos = msg.getHeaderLength();
        pos = readFeedbackRecords(msg, pos);

        // A byte left after the records is the event counter.
        if (pos < len) {
            int actualCount = msg.getUnsignedByte(pos++);
            checkFeedbackCounter(actualCount);
        }
    }

    private void handleFeedbacks(S88Message msg) {
        if (msg.count() < 3) {
            if (log6.isLoggable(Level.WARNING)) {
                log6.warning("Feedbacks message too short " + msg);
            }

            return;
        }

        int pos = msg.getHeaderLength();
        // Here each record is three bytes: the module, then a 16-bit state sent high byte first.
        int count = msg.getUnsignedByte(pos++);

        if (pos + 3 * count > msg.count()) {
            if (log6.isLoggable(Level.WARNING)) {
                log6.warning("Illegal record count (" + count + ") in feedbacks " + msg);
            }

            return;
        }

        for (int i = 0; i < count; ++i) {
            int module = msg.getUnsignedByte(pos++);
            // E.g. bytes 0x12 and 0x34 give state 0x1234 for that module.
            int state = msg.getUnsignedByte(pos++) << 8;
            state |= msg.getUnsignedByte(pos++);

            setFunctionValue(module, state);

            if (log6.isLoggable(Level.FINER)) {
                log6.finer(TextFormatter.toBinary(state, 16, "Feedback (" + module + ") : "));
            }

        }
    }

    private Feedback parseConfigResponse(S88Message msg) {
        // One count is needed for each module chain, I, II and III.
        if (msg.payloadLength() < 3) {
            log6.warning("Response on GetConfig too small");
            return null;
        }

        int mod1 = msg.getValueAt(0);
        int mod2 = msg.getValueAt(1);
        int mod3 = msg.getValueAt(2);

        if (log6.isLoggable(Level.CONFIG)) {
            log6.config("Get S88 modules: I=" + mod1 + ", II=" + mod2 + ", III=" + mod3);
        }

        return Feedback.ofValues(mod1, mod2, mod3);
    }

    private void checkFeedbackCounter(int current) {
        // The new counter is stored before the check, so a single gap causes only one re-read.
        int expect = feedbackCounter;
        feedbackCounter = current;

        if (expect < 0) {
            return;
        }

        // The counter wraps at 256, so a previous value of 7 expects 8 and 255 expects 0.
        expect = ++expect % 256;

        if (expect != current) {

            if (log6.isLoggable(Level.CONFIG)) {
                log6.config("Expected " + expect + " for feedback event counter, but actual was " + current);
            }

            // Only an IOException goes to handleIOException; any other exception propagates.
            try {
                requestFeedbacks();
            } catch (Exception e) {
                // requestFeedbacks may throw an undeclared IOException
                if (!(e instanceof IOException)) {
                    throw e;
                }

                handleIOException((IOException) e);
            }

        }

    }

    @Override
    protected void initFeedbacks() {
        initConfig();
        setListening(true);

        // Initial feedback states; later updates arrive as feedback events.
        requestFeedbacks();
    }

    /**
     * Requests the feedback states manually, e.g. after a failed feedback
     * event counter check.
     */
    public void requestFeedbacks() {
        // A missing reply leaves all feedback states unchanged.
        S88Message resp = sendRequest(CommandCode.GET_FEEDBACKS);

        if (resp != null) {
            handleFeedbacks(resp);
        }
    }

    @Override
    protected void handleEvent(S88Message msg) {

        // GET_FEEDBACKS replies that arrive as events are parsed like requested ones. A config
        // reply is parsed and logged, but its result is discarded.
        switch (msg.getResponseCode()) {
            case EVENT_FEEDBACKS:
                handleFeedbackEvent(msg);
                break;
            case GET_FEEDBACKS:
                handleFeedbacks(msg);
                break;
            case GET_CONFIG_MASTER:
                parseConfigResponse(msg);
                break;
            default:
                log6.fine("Unknow event: " + msg);
                break;
        }

    }

    @Override
    public void close() throws IOException {
        // Listening is switched off while the connection is still open.
        setListening(false);
        super.close();
    }

}
