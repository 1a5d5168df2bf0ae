package app.queue;

/**
 * Worker thread that is driven by a {@link WorkSource}.
 *
 * NL: Werker thread die wordt aangestuurd door een {@link WorkSource}.
 *
 * @see WorkSource
 */
public final class Worker
{
    private final Thread thread;

    public Worker(String name, WorkSource source)
    {
        // The thread is only created here; nothing runs until start().
        this.thread = new WorkerThread(this, name, source);
    }

    /**
     * Interrupts the underlying thread.
     *
     * NL: Onderbreekt de onderliggende thread.
     */
    public void interrupt()
    {
        this.thread.interrupt();
    }

    /**
     * Waits at most the specified amount of time for the underlying thread to die.
     *
     * NL: Wacht maximaal de opgegeven tijd totdat de onderliggende thread is gestorven.
     *
     * @param ms millis
     */
    public void join(int ms)
    {
        try
        {
            // A value of 0 waits with no time limit, as in Thread.join.
            this.thread.join(ms);
        }
        catch (InterruptedException e)
        {
            // Restores the caller's interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts the underlying thread.
     *
     * NL: Start de onderliggende thread.
     */
    public void start()
    {
        this.thread.start();
    }
}
