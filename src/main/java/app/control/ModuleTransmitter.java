package app.control;

import app.message.bytes.FlaggedMessage;
import app.util.DequeList;
import app.util.ImmutableList2;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Channel that detects the connected modules and periodically sends each
 * module's pending request, passing valid replies on.
 *
 * @param <P> type of sent messages ({@link FlaggedMessage})
 * @param <R> message data
 * @param <M> module type
 *
 */
public abstract class ModuleTransmitter<P extends FlaggedMessage, R, M extends ProcessingQueue<P, R>> extends EventChannel<P> {

    private static Logger logger = Logger.getLogger(ModuleTransmitter.class.getName());
    private final Scheduler timer;
    /**
     * Indexed by module id and guarded by locking the array itself. moduleList is the volatile
     * snapshot used for iteration.
     */
    private final M[] modules;
    private final StreamReader<P> source;
    private final int interval;
    private volatile ImmutableList2<M> moduleList;

    public ModuleTransmitter(String name, StreamPair channel, ErrorListener errorSource, StreamReader<P> src, M[] mods, int deviceRefreshInterval) {
        super(name, channel, errorSource);
        modules = mods;
        moduleList = ImmutableList2.empty();
        source = src;
        timer = new Scheduler(name + " transmission timer");
        interval = deviceRefreshInterval;
    }

    /**
     * Synchronized so a request and its reply are not interleaved with another send. Each attempt
     * waits up to 60 ms. With retries 0 there is one attempt. With 3 there are up to four sends,
     * about 240 ms.
     */
    private synchronized P sendWithRetries(P request, int retries) {
        sendRequest(request);
        long timeout = System.currentTimeMillis() + 60;
        P reply = poll(timeout);
        if (reply == null && retries != 0) {
            int retryCount = 0;
            // Stops retrying once the channel closes and returns null.
            while (reply == null && !isClosed()) {
                if (retryCount >= retries) {
                    logger.warning("Total timeout on request after " + retryCount + " retries : " + request);
                    return null;
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Resending request: " + request);
                }
                sendRequest(request);
                retryCount++;
                timeout = System.currentTimeMillis() + 60;
                reply = poll(timeout);
            }
        }
        return reply;
    }

    private void setModules(Collection<M> newModules) {
        // Every module id must lie in 0..length-1. If two modules share an id, the later one holds
        // the slot, but both stay in the list.
        ImmutableList2<M> modules = ImmutableList2.copyOf(newModules);
        M[] modArray = this.modules;
        int length = modArray.length;
        synchronized (modArray) {
            for (int idx = 0; idx < length; idx++) {
                modArray[idx] = null;
            }
            for (M module : modules) {
                modArray[module.getId()] = module;
            }
        }
        // The list is published after the array is filled.
        moduleList = modules;
    }

    private int getMaxModules() {
        return modules.length;
    }

    /**
     * Probe every module slot twice, once with each request variant, and keep
     * the modules that reply.
     */
    private void detectModules() {
        // Pass one sends the false variant and pass two the true variant, skipping slots already
        // found. A reply counts only when its type equals the slot. An empty slot costs up to 2 ×
        // 60 ms.
        int count = getMaxModules();
        DequeList<M> modules = DequeList.withCapacity(count);
        boolean[] found = new boolean[count];
        boolean active = false;
        for (int i = 0; i < 2; i++) {
            for (int us = 0; us < count; us++) {
                if (isClosed()) {
                    // Exits only the inner loop. The second pass breaks at once, and the modules
                    // found so far are still stored.
                    break;
                }
                if (!found[us]) {
                    boolean flag = active;
                    P request = createRequest(us, active);
                    P reply = sendWithRetries(request, 0);
                    if (reply != null && reply.getType() == us) {
                        // The module gets the opposite of the variant that answered: a slot found
                        // in pass one gets outputs=true.
                        M module = createModule(us, !flag);
                        modules.add(module);
                        found[us] = true;
                    }
                }
            }
            active = !active;
        }
        setModules(modules);
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Number of " + getName() + " modules found: " + modules.size());
        }
    }

    /**
     * Get the module for a given address.
     *
     * @param address the address
     * @return the module or null if not defined
     */
    public final M getModule(int address) {
        M module = null;
        synchronized (modules) {
            if (address >= 0 && address < modules.length) {
                module = modules[address];
            }
        }
        return module;
    }

    /**
     * Create module.
     *
     * @param moduleId module id
     * @param outputs request variant flag
     * @return the new module
     */
    protected abstract M createModule(int moduleId, boolean outputs);

    /**
     * Forward the given message to a particular module.
     *
     * @param module id of a module to receive the message
     * @param message message data
     */
    public final void sendToModule(int module, R message) {
        if (isClosed()) {
            return;
        }
        M target = getModule(module);
        if (target != null) {
            // For an unknown or out-of-range module, the message is dropped and only logged at
            // FINE.
            target.enqueue(message);
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine("No module " + module + " defined.");
        }
    }

    /**
     * Broadcast message to all modules.
     *
     * @param message message data
     */
    public final void broadcast(R message) {
        // Iterates the current snapshot, so a concurrent re-detection does not disturb this loop.
        for (M module : getModules()) {
            if (isClosed()) {
                break;
            }
            module.enqueue(message);
        }
    }

    @Override
    protected final boolean isReady(P message) {
        return message != null && message.payloadLength() > 0;
    }
    
    /**
     * Create the request used to detect a module.
     * 
     * @param type module number
     * @param outputs request variant flag
     * @return request message
     */
    protected abstract P createRequest(int type, boolean outputs);

    @Override
    public void closeOnce() {
        // The timer is stopped before the channel closes, so no refresh task starts on a closed
        // channel.
        timer.shutdown(interval);
        super.closeOnce();
    }

    /**
     * Send request to the device and log it.
     *
     * @param message message to be sent
     */
    protected final synchronized void sendRequest(P message) {
        send(message);
        if (logger.isLoggable(Level.FINER) && message.payloadLength() > 0) {
            logger.finer("Request: " + message);
        }
    }

    @Override
    public void flushInput() throws IOException {
        super.flushInput();
        // Detection reruns on every flush. The refresh task is scheduled even when no modules were
        // found.
        detectModules();
        if (getModuleCount() == 0) {
            if (logger.isLoggable(Level.CONFIG)) {
                logger.config("No " + getName() + " modules found");
            }
        }
        timer.schedule(interval, new RefreshTask(this));
    }

    @Override
    protected final synchronized P next() {
        return source.get();
    }

    /**
     * Send the pending request of each module and pass on the replies.
     */
    final void writeAll() {
        for (M module : getModules()) {
            if (isClosed()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Transmission closed while checking");
                }
                return;
            }
            P next = module.nextItem();
            try {
                // the send path may raise an IOException without declaring it
                if (false) {
                    throw (IOException) null;
                }
                P reply = sendWithRetries(next, 3);
                if (reply != null) {
                    // Whether the module is paused follows the last reply's terminal flag.
                    module.setPaused(reply.isTerminal());
                    enqueue(reply);
                }
            } catch (IOException e) {
                logger.warning("IOException in writing of message " + next);
                onError(e);
            } catch (Throwable e) {
                logger.warning("Exception in writing of message " + next);
                e.printStackTrace();
            }
        }
    }

    public final int getModuleCount() {
        return moduleList.size();
    }

    public final ImmutableList2<M> getModules() {
        return moduleList;
    }
}
