/*
 * Connection base that sends every command through one worker queue and targets either the current
 * protocol session or a fallback demo controller. setActive swaps the session and reports CONNECT
 * or OFFLINE to the model. getOutbox returns the session when one is set and the fallback
 * otherwise. I/O errors lead to shutdown, which is forced for timeouts and stream or socket
 * faults. clearState starts the worker queue and creates the fallback, which setActive(null) and
 * getOutbox then use.
 */
package app.control;

import app.io.ChecksumException;
import app.io.StreamException;
import app.railway.control.ElementId;
import app.railway.control.LocoEventListener;
import app.railway.control.MessageSender;
import app.vehicle.action.Identify;
import app.worker.WorkQueue;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseConnection extends BaseDevice implements Connection {

    private static Logger logger4 = Logger.getLogger(BaseConnection.class.getName());

    /**
     * Read without the lock by closeFallback and setActive, hence volatile; each call of
     * clearState replaces it with a new instance.
     */
    private volatile DemoController fallback;
    /**
     * Guarded by this object's lock; null means there is no session, so getOutbox falls back to
     * the fallback controller.
     */
    private ProtocolSession current;
    /**
     * reset, stop, setAddress and addTask all send their tasks through this one queue instead of
     * running them on the caller's thread.
     */
    final private MessageSender queue = new MessageSender(this, "Interface Queue");

    protected BaseConnection() {
        this("", "");
    }

    protected BaseConnection(String name, String label) {
        super(name, label, true);
    }

    private void closeFallback() {
        DemoController demoController = fallback;
        if (demoController != null) {
            demoController.close();
        }
    }

    @Override
    public final void reset() {
        // The GoTask flushes the session it is executed with.
        addTask(new GoTask(BaseConnection.this, "Go"));
    }

    @Override
    public void disconnectPort() throws IOException {
        shutdown(false);
    }

    @Override
    public abstract DecoderController getResponseHandler();

    /**
     * The session is swapped under the lock, but the listener is notified outside it and only on a
     * real change, so setting the same session twice sends no second event.
     */
    protected final void setActive(ProtocolSession session) {
        boolean changed;
        synchronized (this) {
            if (current != session) {
                current = session;
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            LocoEventListener listener = getModel();
            if (listener != null) {
                listener.onDecoderData(this, session != null ? PowerState.CONNECT : PowerState.OFFLINE);
            }
        }
        // Without an active session the fallback takes over
        if (session == null) {
            // The fallback must already exist here; clearState creates it.
            fallback.getOutput();
        }
    }

    @Override
    public final void addTask(SessionTask task) {
        MessageSender messageSender = queue;
        if (messageSender != null) {
            messageSender.send(task);
        } else if (logger4.isLoggable(Level.WARNING)) {
            logger4.warning("Cannot execute on client interface");
        }
    }

    @Override
    public final void setAddress(ElementId id, boolean value) {
        addTask(new Identify(id, value));
    }

    @Override
    public final void onError(IOException iOException) {
        // force stays true for timeouts and transport faults, so the session is aborted instead of
        // closed; any other IOException gets a normal close.
        boolean force = true;
        if (iOException instanceof EOFException || (iOException instanceof InterruptedIOException)) {
            logger4.warning("Receive timeout");
        } else if ((iOException instanceof ChecksumException) || (iOException instanceof StreamException)
                || (iOException instanceof SocketException) || "Host is down".equals(iOException.getMessage())) {
            logger4.warning(iOException.getMessage());
        } else {
            // Unclassified errors are only logged while isActive() is true.
            if (isActive()) {
                logger4.warning("Handling exception: " + iOException);
            }
            force = false;
        }
        // A failing shutdown is logged and swallowed, so onError never throws.
        try {
            shutdown(force);
        } catch (IOException e) {
            logger4.severe("Could not disconnect: " + e);
        }
    }


    @Override
    public void clearState() {
        WorkQueue workQueue = queue;
        if (workQueue != null) {
            workQueue.start();
        }
        // A new fallback is built on every call from the current response handler, and getOutput
        // is called on it at once.
        fallback = createFallback();
        fallback.getOutput();
    }

    @Override
    public final void close() throws IOException {
        try {
            disconnectPort();
            closeFallback();
        } finally {
            // Runs in finally, so the queue stops even when disconnecting fails: awaitWorker(1000)
            // lets the worker finish, then tasks still waiting are dropped and logged at CONFIG
            // level.
            WorkQueue workQueue = queue;
            if (workQueue != null) {
                workQueue.shutdown();
                queue.awaitWorker(1000);
                Collection<SessionTask> runnables = queue.shutdownNow();
                if (!runnables.isEmpty() && logger4.isLoggable(Level.CONFIG)) {
                    logger4.config("Not executed in queue: " + runnables);
                }
            }
        }
    }

    /**
     * Does nothing without an open session. The fallback is closed before connecting. The start-up
     * runs under the lock of getOutbox, so queued commands wait until it has finished. On failure
     * the session is aborted, cleared so the fallback starts again, and the error rethrown.
     */
    @Override
    public void connect() throws IOException {
        ProtocolSession currentSession = getCurrent();
        if (currentSession != null && !currentSession.isClosed()) {
            try {
                closeFallback();
                synchronized (this) {
                    currentSession.getOutput();
                }
            } catch (IOException iOException) {
                currentSession.getInput();
                // Clearing the session also reports OFFLINE and calls getOutput on the fallback
                // through setActive(null).
                setActive(null);
                throw iOException;
            }
        }
    }


    /**
     * Does nothing without a session. With force the session is aborted via getInput, otherwise it
     * is closed. In both cases it is then cleared with setActive(null), even when it was already
     * closed.
     */
    public void shutdown(boolean force) throws IOException {
        ProtocolSession currentSession = getCurrent();
        if (currentSession != null) {
            if (!currentSession.isClosed()) {
                if (force) {
                    logger4.info("Force a close");
                    currentSession.getInput();
                } else {
                    currentSession.close();
                }
            }
            setActive(null);
        }
    }

    @Override
    public final synchronized ProtocolSession getOutbox() {
        // Commands go to the fallback when no session is set; the fallback is null until
        // clearState has run.
        return current != null ? current : fallback;
    }

    protected DemoController createFallback() {
        // Subclasses can override this; the default wraps getResponseHandler, which must be ready
        // before clearState runs.
        return new DemoController(getResponseHandler());
    }

    protected final synchronized ProtocolSession getCurrent() {
        return current;
    }

    @Override
    public final void stop() {
        addTask(new StopTask(this, "Stop"));
    }

    @Override
    public String toString() {
        DeviceType type = getType();
        String s = getName();
        // An empty name is replaced by the type label, so name "" gives "<TYPE> : <label>".
        if (s.length() <= 0) {
            s = type.getLabel();
        }
        return type.name() + " : " + s;
    }

}
