/*
 * Keeps a command connection active by querying the interface at a set interval. When the
 * configured idle interval is positive, afterStart schedules an IdleMessageTask on its own
 * Scheduler; that task calls sendIdle, which sends an EXTRA1 request with data 1 and logs the
 * alive bit of the reply. After the base locomotive initialisation, cancelLocTimer requests the
 * interface protocol, stores it in the volatile protocol field and refreshes the interface info,
 * so that appendDescription can show it later. clearQueue shuts the scheduler down before the base
 * queue is cleared.
 */
package app.control.driver;

import app.control.Scheduler;
import app.control.StreamPair;
import app.project.Version;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A command connection which periodically sends idle messages to the interface.
 *
 */
public final class IdleConnection extends CommandConnection {
    
    /**
     * Logs under the CommandConnection logger name, so this class follows that logger's level
     * settings.
     */
    private static Logger logger = Logger.getLogger(CommandConnection.class.getName());
    
    /**
     * The configured seconds converted to milliseconds; zero or a negative value disables the idle
     * timer.
     */
    private final int idleIntervalMs;
    
    /** task to implement the keep alive time out on the interface */
    private final Scheduler idleTimer;
    
    private volatile Version protocol;
    
    /**
     * Creates a new IdleConnection.
     *
     * @param streams  the streams to communicate over
     * @param settings the object to report success or failure of operations to
     */
    public IdleConnection(StreamPair streams, IdleSettings settings) {
        super(streams, settings);
        // For example, the IdleSettings default of 30 seconds gives 30000 ms.
        idleIntervalMs = settings.getIdleInterval() * 1000;
        // No scheduler is created for a non-positive interval, so every later use checks idleTimer
        // for null.
        idleTimer = idleIntervalMs > 0 ? new Scheduler("Idle timer", 5) : null;
    }
    
    private void stopIdleTimer() {
        // Skips a scheduler that is already shut down, so repeated clearQueue calls do nothing.
        if (idleTimer != null && !idleTimer.isShutdown()) {
            idleTimer.shutdown(50);
            logger.fine("Idle timer canceled");
        }
    }
    
    private void startIdleTimer() {
        // Register idle timer task
        if (idleTimer != null && idleIntervalMs > 0) {
            idleTimer.schedule(idleIntervalMs, new IdleMessageTask(this));
        }
    }
    
    private void handleProtocolReply(final XpressNetMessage resp) {
        // Only an EXTRA2 reply whose data byte at index 1 is 2 counts as a protocol reply; the
        // version is built from the byte at index 2.
        if (resp.getOpcode() == Opcode.EXTRA2 && resp.getDataByteAt(1) == 2) {
            protocol = DecoderUtils.createDefaultSlot(resp.getDataByteAt(2));
            updateInterfaceInfo();
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("Interface protocol supported: " + protocol.formatWithSeparator(""));
            }
        } else {
            logger.warning("Unexpected interface protocol version: " + resp);
        }
    }
    
    private void handleAliveReply(final XpressNetMessage resp) {
        if (resp.getOpcode() == Opcode.EXTRA2 && resp.getDataByteAt(1) == 1) {
            // Only bit 0 is tested; for example, a byte value of 3 reports alive and 2 reports not
            // alive.
            boolean alive = ((resp.getDataByteAt(2) & 1) != 0);
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config(alive ? "Interface is alive" : "Interface is not alive");
            }
        } else {
            logger.warning("Unexpected interface message: " + resp);
        }
    }
    
    @Override
    protected void initLocomotives() throws IOException {
        super.initLocomotives();
        // The protocol request is sent only when the base initialisation returned without
        // throwing.
        cancelLocTimer();
    }
    
    @Override
    protected void afterStart() {
        super.afterStart();
        // The idle timer starts only after the base start work has finished.
        startIdleTimer();
    }
    
    @Override
    protected void clearQueue() {
        // The timer is stopped before the base queue is cleared.
        stopIdleTimer();
        super.clearQueue();
    }
    
    @Override
    protected void appendDescription(StringBuilder sb) {
        super.appendDescription(sb);
        // The volatile field is read once, so the null check and the append use the same value.
        Version interf = protocol;
        if (interf != null) {
            sb.append(" (Protocol ");
            interf.appendTo(sb, "");
            sb.append(')');
        }
    }
    
    @Override
    protected boolean usesNewProtocol() {
        return false;
    }
    
    public void cancelLocTimer() {
        // A null reply is ignored; any other reply is checked and, if it carries the protocol,
        // stored.
        XpressNetMessage resp = getConnection().sendMessage(Opcode.EXTRA1, 2);
        if (resp != null) {
            handleProtocolReply(resp);
        }
    }
    
    public void startLocTimer() {
        XpressNetMessage resp = getConnection().sendMessage(Opcode.EXTRA1, 1);
        if (resp != null) {
            handleAliveReply(resp);
        }
    }
    
    /**
      * Sends the idle message.
      */
    void sendIdle() {
        try {
            startLocTimer();
        } catch (Exception ex) {
            // the connection may throw an undeclared IOException
            if (!(ex instanceof IOException)) {
                throw ex;
            }
            logger.warning("While sending idle message: " + ex);
        }
    }
}
