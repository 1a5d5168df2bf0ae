package app.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread safe group of multiple TaskQueues running each on their own individual thread.<br>
 * Note: not all fields are protected by the object's lock!
 *
 * <p/>
 * Tasks added to the same queue will be processed consecutively, while tasks added to different queues will be processed concurrently.
 *
 * NL: Threadsafe groep van meerdere wachtlijsten die elk op een eigen thread draaien.
 * Taken toegevoegd aan dezelfde wachtlijst zullen worden verwerkt op volgorde van toevoeging,
 * terwijl taken toegevoegd aan een andere wachtlijst tegelijkertijd kunnen worden verwerkt.
 *
 * <p/>
 * The underlying threads can be terminated by a call to {@link #shutdown}.<br>
 * {@link #size} and {@link #drain} can be used to observe or wait for the queued tasks.<br>
 * This class itself does not limit the size of the underlying queues.
 *
 * NL: De onderliggende threads kunnen worden beeindigd met een oproep naar {@link #shutdown}.<br>
 * Met {@link #size} en {@link #drain} kunnen de taken in de wachtlijsten gevolgd of afgewacht worden.<br>
 * Deze klasse zelf beperkt de grootte van de onderliggende wachtlijsten niet.
 *
 * @see TaskQueue
 */
public final class TaskQueueGroup implements TaskQueue.SizeListener
{
    private static Logger logger = Logger.getLogger(TaskQueueGroup.class.getName());

    private final String name;

    enum DrainMode {NONE, EMPTY, SIZE}

    /**
     * Slots below count may be null, so every loop over them skips nulls.
     */
    private TaskQueue[] queues;
    /**
     * One more than the highest index ever created, not the number of live queues.
     */
    private int count;
    private DrainMode mode;

    public TaskQueueGroup(String name, int initialCapacity)
    {
        this.name = name;
        this.queues = new TaskQueue[initialCapacity];
        this.count = 0;
        this.mode = DrainMode.NONE;
    }

    /**
     * Returns the queue at index {@code index},
     * growing the array and creating the queue if it does not exist yet.
     *
     * NL: Geeft de wachtlijst op index {@code index}, vergroot de matrix en maakt de wachtlijst aan als deze nog niet bestaat.
     *
     * @param index index
     *
     * @return specified queue instance
     */
    private synchronized TaskQueue queueAt(int index)
    {
        if (index >= queues.length)
        {
            TaskQueue[] old = queues;
            // Grows to at least index + 1. With length 4, index 5 gives 8 and index 10 gives 11; a
            // zero initial capacity works too.
            queues = new TaskQueue[Math.max(old.length * 2, index + 1)];
            // Slots at or beyond count are always null, so copying only count entries loses
            // nothing.
            for (int j = 0 ; j < count ; j++)
            {
                queues[j] = old[j];
            }
        }

        TaskQueue queue = queues[index];
        if (queue == null)
        {
            // Each queue reports size changes back to this group through onSizeChanged.
            queue = new TaskQueue(name + '-' + index, this);
            queues[index] = queue;

            if (index >= count)
            {
                count = index + 1;
            }
        }
        return queue;
    }

    /**
     * Logs how long emptying the queues took.
     *
     * NL: Logt hoe lang het leegmaken van de wachtlijsten duurde.
     *
     * @param startTime start time
     */
    private void logDrain(long startTime)
    {
        // For example, 2340 ms is logged as "2.3 s".
        if (logger.isLoggable(Level.CONFIG))
        {
            logger.config(String.format("Emptying all queues took %.1f s", (System.currentTimeMillis() - startTime) / 1000D));
        }
    }

    /**
     * Gets the total number of existing items inside all queues.
     * The actual size may be larger due to thread delays and processing times.
     *
     * NL: Bepaalt het aantal aanwezige items in alle wachtlijsten.
     * De werkelijke grootte is soms groter door vertraging van de threads en verwerkingstijd.
     */
    public synchronized int size()
    {
        int retval = 0;
        // Holds the group lock while taking each queue's lock, so queues must never call into the
        // group while holding their own lock.
        for (int j = 0 ; j < count ; j++)
        {
            TaskQueue queue = queues[j];
            if (queue != null)
            {
                retval += queue.size();
            }
        }
        return retval;
    }

    /**
     * Adds a task to the queue with the specified index in the group.
     *
     * NL: Voegt de taak toe aan de wachtlijst op index met het opgegeven nummer in de groep.
     *
     * @param index queue index (starts at zero)
     * @param task specified task
     */
    public void post(int index, Runnable task)
    {
        // Creates the queue, and its thread, on first use of the index; a negative index throws.
        queueAt(index).post(task);
    }

    /**
     * Called by a queue when its size has changed.
     * Wakes a waiting {@link #drain} in {@code SIZE} mode, or in {@code EMPTY} mode once the size is zero.
     *
     * NL: Wordt aangeroepen door een wachtlijst wanneer de grootte is veranderd.
     * Wekt een wachtende {@link #drain} in {@code SIZE} modus, of in {@code EMPTY} modus zodra de grootte nul is.
     */
    @Override
    public synchronized void onSizeChanged(TaskQueue queue, int newSize)
    {
        switch (mode)
        {
            case EMPTY:
                // newSize is one queue's size, not the group total, so EMPTY wakes whenever any
                // single queue empties.
                if (newSize != 0)
                {
                    break;
                }
                // fall through
            case SIZE:
                // Wakes a waiting drain, which then recomputes the group total itself.
                notifyAll();
                break;
            case NONE:
                break;
        }
    }

    /**
     * Blocks the current thread until all queues are empty, reporting the remaining size to the listener.<br>
     * Note that the outside thread is generally still allowed to add more items to the queue.
     *
     * NL: Blokkeert de huidige thread totdat alle wachtlijsten leeg zijn en meldt de resterende grootte aan de listener.
     */
    public synchronized void drain(DrainListener listener)
    {
        // The listener must not be null, even for an already empty group.
        int current = size();

        if (current == 0)
        {
            listener.onProgress(current);
            return;
        }

        // Makes onSizeChanged wake this thread on every size change of any queue.
        mode = DrainMode.SIZE;
        long startTime = System.currentTimeMillis();
        do
        {
            try
            {
                // Releases the group lock while waiting, so posts and size reports can get in.
                wait();
                current = size();
            }
            catch (InterruptedException e)
            {
                current = -1; // NL: Ongeldige waarde beeindigt de lus.
                Thread.currentThread().interrupt();
            }
            // Count is 0 only after shutdown, whose notifyAll wakes this loop; that case and an
            // interrupt end with onEmpty.
            if (current >= 0 && count != 0)
            {
                listener.onProgress(current);
            }
            else
            {
                // Runs under the group lock, so the listener must not wait for another thread that
                // needs this group.
                listener.onEmpty();
            }
        }
        while (current > 0);
        // Restored so that later size changes no longer wake anyone.
        mode = DrainMode.NONE;

        logDrain(startTime);
    }

    /**
     * Sets the boolean flag to temporarily stop processing all queues,
     * or to resume them.
     * The queue contents are not affected.
     * Queues can still have additional tasks added to them.
     *
     * NL: Zet de boolean vlag om de queueverwerking tijdelijk te stoppen, of te hervatten.
     * De wachtlijst inhoud wordt niet aangetast.
     * Wachtlijsten kunnen nog steeds taken hebben die eraan zijn toegevoegd.
     */
    public synchronized void setPaused(boolean paused)
    {
        // Only existing queues are paused; a queue created later by post starts unpaused.
        for (int j = 0 ; j < count ; j++)
        {
            TaskQueue queue = queues[j];
            if (queue != null)
            {
                queue.setPaused(paused);
            }
        }
    }

    /**
     * Terminates all existing queues.
     * A later call to {@link #post(int, Runnable)} creates new queues.
     *
     * NL: Beeindigd alle bestaande wachtlijsten.
     * Een latere aanroep van {@link #post(int, Runnable)} maakt nieuwe wachtlijsten aan.
     */
    public synchronized void shutdown()
    {
        for (int j = 0 ; j < count ; j++)
        {
            TaskQueue queue = queues[j];
            if (queue != null)
            {
                // Each stop may block up to about 2 s while the group lock is held, which also
                // holds up posts and drains.
                queue.stop();
                logger.fine(name + " shut down");
                queues[j] = null;
            }
        }
        // The array keeps its length, so later posts reuse it and create fresh queues.
        count = 0;
        // Wakes a pending drain so it sees count 0 and calls onEmpty.
        notifyAll();
    }

    //////////////////////////////////////////////////

    /**
     * The {@code TaskQueueGroup.DrainListener} interface.
     *
     * NL: De {@code TaskQueueGroup.DrainListener} interface.
     */
    public interface DrainListener
    {
        /**
         * Progress reporting callback with the current total size.
         * Called once with zero when the queues are already empty.
         *
         * NL: Callback voor voortgang met de huidige totale grootte.
         * Wordt eenmaal met nul aangeroepen wanneer de wachtlijsten al leeg zijn.
         */
        void onProgress(int currentSize);

        /**
         * Ends progress reporting callback.<br>
         * Occurs when the queues have been shut down, or when the waiting thread has been interrupted.<br>
         * Important to note that this method is called under the group lock!
         *
         * NL: Callback voor het beeindigen van de voortgang.<br>
         * Treedt op wanneer de wachtlijsten zijn afgesloten, of als de wachtende thread werd onderbroken.<br>
         * Het is belangrijk op te merken dat deze methode wordt opgeroepen onder het slot van de groep!
         */
        void onEmpty();
    }
}
