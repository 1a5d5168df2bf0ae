package app.queue;

import app.util.DequeList;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Simple background task queue, processed by its own thread. Thread safe.<br>
 * Note: not all fields are protected by the object's lock!
 *
 * <p/>
 * The client can observe the queue size through a {@link SizeListener}.
 *
 * NL: Eenvoudige achtergrond taakwachtlijn, verwerkt door een eigen thread. Threadsafe.
 * Nota: niet alle velden zijn beschermd door het lock object!
 *
 * <p/>
 * De client kan de wachtlijngrootte volgen via een {@link SizeListener}.
 */
public final class TaskQueue
{
    private static Logger logger = Logger.getLogger(TaskQueue.class.getName());

    private final Thread thread;
    private final SizeListener listener;
    private boolean paused = false;
    /**
     * Volatile because stop() writes it outside the lock and runLoop reads it without the lock.
     */
    private volatile boolean stopped = false;

    private final DequeList<Runnable> tasks = DequeList.empty();

    public TaskQueue(String name, SizeListener listener)
    {
        this.listener = listener;

        this.thread = new QueueThread(this, name);
        // 5 + 3 gives priority 8, above normal threads but below the maximum of 10.
        this.thread.setPriority(Thread.NORM_PRIORITY + 3);
        // The thread starts at once, so every queue owns a live thread until stop().
        this.thread.start();
    }

    /**
     * If a queue size listener is installed this notifies it of the specified current size.
     *
     * NL: Als er een listener voor wachtlijngroottes is geïnstalleerd, brengt deze op de hoogte met de opgegeven huidige grootte.
     */
    private void notifyListener(int size)
    {
        SizeListener listener = this.listener;
        if (listener != null)
        {
            listener.onSizeChanged(this, size);
        }
    }

    /**
     * Adds a task to the queue and returns the current size.
     *
     * NL: Voegt een taak toe aan de wachtlijst en retourneert de huidige grootte.
     *
     * @param task taak
     */
    private synchronized int enqueue(final Runnable task)
    {
        tasks.add(task);
        // A paused queue is not woken; setPaused(false) sends the wake-up later.
        if (!paused)
        {
            notify();
        }
        return tasks.size();
    }

    /**
     * Takes this queue's lock, so a group calling it while holding its own lock orders locks group
     * first, then queue.
     */
    public synchronized int size()
    {
        return tasks.size();
    }

    /**
     * Adds a task to the queue.
     *
     * NL: Voegt de taak toe aan de wachtlijst.
     *
     * @param task taak
     */
    void post(final Runnable task)
    {
        // The listener is called after enqueue has released this queue's lock. A listener that
        // takes its own lock, as the group does, therefore never takes it while holding this one,
        // which would reverse the group-then-queue order.
        notifyListener(enqueue(task));
    }

    /**
     * Sets the boolean flag to temporarily stop queue processing,
     * or to resume it.
     * The queue contents are not affected.
     *
     * NL: Zet de boolean vlag om de queueverwerking tijdelijk te stoppen, of te hervatten.
     * De wachtlijst inhoud wordt niet aangetast.
     */
    public synchronized void setPaused(boolean paused)
    {
        if (this.paused != paused)
        {
            this.paused = paused;

            if (!paused)
            {
                notify();
            }
            if (logger.isLoggable(Level.CONFIG))
            {
                logger.config(paused ? "Queue paused" : "Queue resumed");
            }
        }
    }

    /**
     * Takes the next task in the queue.
     * Waits until either a task is available or terminated.
     * This method is using the {@code TaskQueue} object lock.
     *
     * NL: De volgende taak op de wachtlijst nemen.
     * Wacht totdat een taak beschikbaar is of voltooid/beeindigd.
     * Deze methode gebruikt het {@code TaskQueue} onderliggende grendel object.
     *
     * @return next task or null on termination
     */
    synchronized Runnable take()
    {
        // Each wake-up rechecks stopped and paused, so spurious or shared wake-ups only loop
        // again.
        while (!stopped)
        {
            if (!paused)
            {
                Runnable task = tasks.poll();
                if (task != null)
                {
                    return task;
                }
                // Reached only when the queue is unpaused and found empty.
                tasks.shrinkCapacity(32);
            }
            try
            {
                // Releases the lock, so post and setPaused can run while this waits.
                wait();
            }
            catch (InterruptedException e)
            {
                // The flag stays cleared, so the next wait blocks again; stop() ends the loop
                // through stopped.
            }
        }
        return null;
    }

    /**
     * The routine that processes the queue.
     * Must not be called directly, instead it is started as a separate {@code QueueThread}.
     *
     * NL: De routine die de wachtrij verwerkt.
     * Mag niet rechtstreeks worden aangeroepen, maar wordt in plaats daarvan gestart als een aparte {@code QueueThread}.
     */
    final void runLoop()
    {
        while (!stopped)
        {
            Runnable task = take();
            if (task != null)
            {
                try
                {
                    // A failing task is logged and skipped; the loop keeps serving later tasks.
                    task.run();
                }
                catch (Throwable e)
                {
                    logger.severe("Runtime exception: " + e);
                    e.printStackTrace();
                }
                finally
                {
                    // Reports the size after every task, even a failing one, so a draining group
                    // sees progress.
                    notifyListener(size());
                }
            }
        }
    }

    /**
     * Terminates the queue.
     *
     * NL: Beeindigd de wachtlijst.
     */
    public void stop()
    {
        // Set before the wake-up so a thread woken in take() sees it and returns null.
        stopped = true;

        synchronized (this)
        {
            notifyAll();
        }
        try
        {
            // Waits at most 2 s; a task that is still running keeps the thread alive.
            thread.join(2000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive())
        {
            // Interrupts only a thread that outlived the wait; the running task may or may not
            // react to it.
            thread.interrupt();
        }
    }

    @Override
    public synchronized String toString()
    {
        return "Queue: " + tasks;
    }

    //////////////////////////////////////////////////

    /**
     * The {@code TaskQueue.SizeListener} interface.
     *
     * NL: De {@code TaskQueue.SizeListener} interface.
     */
    public interface SizeListener
    {
        /**
         * Size changed callback.
         *
         * NL: Callback voor grootteveranderingen.
         */
        void onSizeChanged(TaskQueue queue, int newSize);
    }
}
