/*
 * Runs an XpressNet-style command station through a connection that a subclass creates. The
 * constructor reads the polling rate and then builds that connection, and later calls go through
 * it. afterStart sends the start-up settings, including the initial speed step count. CV
 * programming builds an EXTRA4 request with an XOR check byte and reports the EXTRA2 reply, or -1,
 * through broadcastState. Incoming loco messages enter at handleLocoFunction, which routes them by
 * the event value the connection extracts.
 */
package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.railway.control.ConfigurationCommand;
import app.railway.control.TrackType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract base class for specific drivers of Roco command stations.
 * 
 */
public abstract class AbstractLocoDriver<R extends AbstractSerialController> extends AbstractLocoController<R> {
    private static Logger logger = Logger.getLogger(AbstractLocoDriver.class.getName());

    /**
     * Speed step count last sent by setSpeedSteps; setTimeout compares against it so the count
     * only grows.
     */
    private volatile int speedSteps;

    /** The polling rate, 0 if polling is not supported. */
    private final int configValue;

    private final R connection;

    /**
     * Create a driver with the supplied streams.
     * 
     * @param pair
     *            the streams pair used
     * @param handler
     *            provides the polling rate
     */
    public AbstractLocoDriver(StreamPair pair, final PollingModule handler) {
        super(handler, 0);
        // configValue is the polling rate only when hasVehicles() is true, otherwise 0; afterStart
        // sends it and also uses it as the initial speed step count.
        configValue = hasVehicles() ? handler.getPollingRate() : 0;
        handler.clear();
        connection = createConnection(pair, handler);
    }

    /**
     * Returns null for any action other than READ_BYTE or WRITE_BYTE, without sending anything;
     * reads use a fixed data byte and a 5000 ms wait, writes use the command's value and a 1000 ms
     * wait.
     */
    private XpressNetMessage requestCv(int varNum, ConfigurationCommand cmd) {
        int resp;
        int timeout;
        int hex1;
        int value = 0;

        switch (cmd.getAction()) {
        default:
            return null;

        case READ_BYTE:
            resp = 0x41;
            timeout = 5000;
            hex1 = 0x78;
            value = 0xE8;
            break;

        case WRITE_BYTE:
            value = cmd.getUnsignedValue();
            resp = 0x40;
            hex1 = 0x7C;
            timeout = 1000;
        }

        // The wire format counts CVs from zero, so CV 1 is sent as 0.
        varNum = varNum - 1;
        // Check byte is the XOR of the three preceding data bytes, e.g. writing 5 to CV 3 gives
        // 0x7C ^ 2 ^ 5 = 0x7B.
        final int dd = hex1 ^ varNum ^ value;
        final XpressNetMessage request = XpressNetMessage.build(Opcode.EXTRA4, hex1, varNum, value, dd);
        return connection.request(resp, request, timeout);
    }

    /**
     * Set speed steps.
     * 
     * @param speedSteps
     *            the speed steps
     */
    private void setSpeedSteps(final int speedSteps) {
        // The doubled count is split over two settings capped at 10 each. For example, 8 gives 16,
        // sent as 10 and 6, while 3 gives 6 and 0.
        int steps = speedSteps * 2;
        int conf1;
        if (steps > 10) {
            steps -= 10;
            conf1 = Math.min(10, steps);
            steps = 10;
        } else {
            conf1 = 0;
        }

        connection.sendWithArgs(0x22, Opcode.EXTRA2, new int[] { 0, steps });
        connection.sendWithArgs(0x22, Opcode.EXTRA2, new int[] { 1, conf1 });

        this.speedSteps = speedSteps; // assume it worked
    }

    @Override
    protected void initLocomotives() throws IOException {
        connection.flushInput();
        connection.sendWithArgs(0x40, Opcode.EXTRA, new int[0]);
        requestVersionInfo();
    }

    @Override
    protected void afterStart() {
        // Sends the configuration values before setSpeedSteps, so the speed step count starts at
        // the polling rate and later grows only through setTimeout.
        connection.send(0x21, Opcode.EXTRA1, configValue);
        connection.sendWithArgs(0x23, Opcode.EXTRA2, new int[] { 0, 0 });
        connection.sendWithArgs(0x23, Opcode.EXTRA2, new int[] { 1, 16 });
        setSpeedSteps(configValue);
    }

    @Override
    public void queryAllAccessories() {
    }

    @Override
    public void requestInterfaceInfo() {
        logger.finer("Retrieving interface info");
        XpressNetMessage message = connection.sendMessage(Opcode.EXTRA15, new int[0]);
        if (message != null) {
            handleInterface(message);
        }
    }

    /**
     * Create the connection used by this driver.
     * 
     * @param pair
     *            the streams pair used
     * @param handler
     *            the error listener
     * @return the connection
     */
    protected abstract R createConnection(final StreamPair pair, final ErrorListener handler);

    @Override
    public void setTimeout(int key) {
        // Only a larger value triggers a resend, so repeated or smaller keys cost no traffic.
        if (key > speedSteps) {
            setSpeedSteps(key);
        }
    }

    @Override
    protected void handleService(TrackType type, int cv) {
        if (type.isService() && cv == 0) {
            connection.sendWithArgs(0x40, Opcode.EXTRA, new int[0]);
        }
    }

    @Override
    protected R getConnection() {
        return connection;
    }

    @Override
    protected void programCv(int cv, int varNum, final ConfigurationCommand cmd) {
        final XpressNetMessage feedback = requestCv(varNum, cmd);
        int value = -1;

        if (feedback != null && feedback.getOpcode() == Opcode.EXTRA2) {
            // Byte 1 is the zero-based CV number and byte 2 the value. Without this EXTRA2 reply,
            // -1 is reported for the requested number.
            varNum = feedback.getDataByteAt(1) + 1;
            value = feedback.getDataByteAt(2);
        }
        broadcastState(cv, varNum, value);
    }

    protected final void handleCvResponse(XpressNetMessage m, int cv) {
        if (m.getOpcode() != Opcode.EXTRA2) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unknown vehicle CV event:" + m);
            }
            return;
        }
        broadcastState(cv, m.getDataByteAt(1) + 1, m.getDataByteAt(2));

    }

    @Override
    protected void programLocoCv(int index, int cv, ConfigurationCommand cmd) {
        // A missing or non-EXTRA2 reply, including the null returned for unsupported actions, is
        // reported as value -1 for the requested CV.
        XpressNetMessage feedback = requestCv(cv, cmd);

        if (feedback != null && feedback.getOpcode() == Opcode.EXTRA2) {
            handleCvResponse(feedback, index);
        } else {
            broadcastState(index, cv, -1);
        }
    }

    protected final void handleLocoFunction(XpressNetMessage in) {
        // An event value of 0 goes to handleMessage. Group 0x20 only accepts exactly 0x20 as
        // speed/function data, group 0x40 is a CV reply reported for index 0, and any other group
        // goes to handleLocoMessage.
        final int event = connection.getValue(in);

        if (event == 0) {
            handleMessage(in);
        } else {
            final int group = event & 0xF0;
            if (group == 0x20) {
                if (event == 0x20) {
                    handleLocoSpeed(in);
                } else if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Other feedback: " + in);
                }
            } else if (group == 0x40) {
                handleCvResponse(in, 0);
            } else {
                handleLocoMessage(in);
            }
        }
    }

    protected final void handleLocoSpeed(XpressNetMessage in) {
        final Opcode opcode = in.getOpcode();

        // Only opcodes whose high nibble is 0xF carry function data; anything else is logged and
        // dropped.
        if ((opcode.getCode() & 0xF0) != 0xF0) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unknown feedback event:" + in);
            }
            return;
        }
        final int type = in.getDataByteAt(1);
        // Apart from bit 0x10, which picks the second block, the type byte must be zero, or the
        // message is treated as carrying no function data.
        if ((type & 0xEF) != 0) {

            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("None feedback event: " + in);
            }
            return;
        }

        final int last = opcode.getLength() - 2;
        // Bit 0x10 selects the second block, so base is 1 for the first block and 6 for the
        // second.
        int offset = (type & 0x10) >> 4;
        int base = offset * 5 + 1;
        int data;

        /* Each entry takes one or two data bytes; the mask tells which. */
        for (int j = 0; j < last; j += 2) {
            data = in.getDataByteAt(j + 2);
            int pos;
            // Bytes are taken in pairs and the last one may stand alone. For example, with last =
            // 3, j = 0 combines bytes 2 and 3 under mask 0xFFFF, and j = 2 uses byte 4 alone under
            // mask 0xFF; each entry gets the next consecutive base index.
            if (j + 1 < last) {
                data |= in.getDataByteAt(j + 3) << 8;
                pos = 0xFFFF;
            } else {
                pos = 0xFF;
            }
            setFunction(base++, data, pos);
        }

    }

    protected void handleLocoMessage(XpressNetMessage in) {

        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Roco: " + in);
        }

    }
}
