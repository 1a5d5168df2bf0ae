/*
 * Paces MotorolaState output to a Connection on its own thread. add sorts incoming states into
 * longQueue or shortQueue by whether their type enables feedback. nextMessage sends fresh states
 * first and keeps their withSpeed(2) form in a repeat structure, falling back to those when
 * nothing is fresh. After each send the thread sleeps for the rest of the state's getSize() in
 * microseconds.
 */
package galvenor.generator;

import app.control.AccessoryRegistry;
import app.control.ErrorListener;
import app.control.FrameQueue;
import app.control.MessageQueue;
import app.control.Receiver;
import app.util.Sleeper;

import java.io.IOException;
import java.util.logging.Logger;

public final class MotorolaGenerator implements Receiver<MotorolaState>
{
    private static Logger LOG = Logger.getLogger(MotorolaGenerator.class.getName());

    private final ErrorListener errorHandler;

    private final Connection connection;

    private volatile boolean running;

    private final MessageQueue<MotorolaState> queue;

    private final AccessoryRegistry<MotorolaState> priorityQueue;

    private final FrameQueue<MotorolaState> shortQueue;

    private final FrameQueue<MotorolaState> longQueue;

    private final Thread thread;

    public MotorolaGenerator(Connection connection, ErrorListener errorHandler)
    {
        this.errorHandler = errorHandler;
        this.connection = connection;
        this.queue = new StateSlotTable(80, true);
        this.priorityQueue = AccessoryRegistry.create();
        this.shortQueue = FrameQueue.create();
        this.longQueue = FrameQueue.create();
        this.thread = new GeneratorThread(this, "Motorola generator thread");
        // Raised above normal, to priority 8.
        this.thread.setPriority(Thread.NORM_PRIORITY + 3);
    }

    private synchronized MotorolaState nextMessage()
    {
        // Order: fresh short states, fresh long states, then priorityQueue, then queue; a fresh
        // state is sent once as given and kept in its withSpeed(2) form.
        MotorolaState info = this.shortQueue.poll();
        if (info != null) {
            this.queue.add(info.withSpeed(2));
            return info;
        }

        info = this.longQueue.poll();
        if (info != null) {
            this.priorityQueue.register(info.withSpeed(2));
            return info;
        }

        info = this.priorityQueue.next();
        if (info != null) {
            return info;
        } else {
            return this.queue.next();
        }
    }

    public void stop()
    {
        this.thread.interrupt();
    }

    /**
     * Remove the prepared information from the generator queues.
     */
    public synchronized void remove(int index)
    {
        // Only shortQueue and queue are cleared; states already in longQueue or priorityQueue
        // stay.
        this.shortQueue.removeByAddress(index);
        this.queue.remove(index);
    }

    /**
     * Add data into the corresponding queue.
     */
    public synchronized void add(MotorolaState data)
    {
        (data.getType().isFeedbackEnabled() ? this.longQueue : this.shortQueue).add(data);
    }

    public void setRunning(boolean running)
    {
        this.running = running;
    }

    public void start()
    {
        this.thread.start();
    }

    void generateNext()
    {
        // While not running, or with nothing to send, the thread sleeps 5 ms instead.
        if (this.running) {
            MotorolaState message = nextMessage();
            if (message != null) {
                long now = System.nanoTime();
                try {
                    // A false accept or an IOException is reported but the state isn't retried;
                    // the pause below still applies.
                    if (!this.connection.accept(message)) {
                        LOG.warning("Generator message could not be queued");
                    }
                } catch (IOException ex) {
                    this.errorHandler.onError(ex);
                }
                // Sleep for the rest of the message time, elapsed time in microseconds
                Sleeper.sleepMicros(message.getSize() - (int) (System.nanoTime() - now) / 1000);
                return;
            }
        }
        Sleeper.sleepMillis(5L);
    }
}
