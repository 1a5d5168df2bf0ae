/*
 * Runs a WorkSource on its own thread: prepare once, then takeNext repeatedly until it returns
 * false or the thread is interrupted, then finish with the last result.
 */
package app.queue;

class WorkerThread extends Thread
{
    final Worker owner;
    final WorkSource source;

    WorkerThread(Worker owner, String name, WorkSource source)
    {
        super(name);
        this.owner = owner;
        this.source = source;
    }

    @Override
    public void run()
    {
        source.prepare();

        boolean rc = true;
        while (rc && !Thread.currentThread().isInterrupted())
        {
            try
            {
                rc = source.takeNext();
            }
            catch (InterruptedException e)
            {
                // Setting the flag again ends the loop with rc still true.
                Thread.currentThread().interrupt();
            }
        }
        source.finish(rc);
    }
}
