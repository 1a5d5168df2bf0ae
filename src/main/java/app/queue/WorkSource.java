package app.queue;

/**
 * The {@code WorkSource} class must be extended to provide the work
 * that drives the thread of its {@link Worker} owner.
 *
 * NL: De {@code WorkSource} klasse moet worden uitgebreid om het werk te leveren dat de thread van een {@link Worker} aandrijft.
 *
 * @see Worker
 */
public abstract class WorkSource
{
    /**
     * The blocking 'take' method to retrieve the next work item.
     *
     * NL: De blokkerende methode om het volgende werkitem op te halen.
     *
     * @return true if work can continue, or false to terminate the thread.
     *
     * @throws InterruptedException if interrupted
     */
    public abstract boolean takeNext() throws InterruptedException;

    /**
     * This method is called directly before the asynchronous work loop is started.
     *
     * NL: Deze methode wordt aangeroepen direct voordat de asynchrone werklus begint.
     */
    public void prepare()
    {
        // NL: Override beschikbaar.
    }

    /**
     * This method is called when the thread is about to terminate.
     *
     * NL: Deze methode wordt aangeroepen wanneer de thread op het punt staat om te beeindigen.
     *
     * @param rc if false then a call to 'takeNext' has returned false
     */
    public abstract void finish(boolean rc);
}
