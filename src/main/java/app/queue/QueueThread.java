/*
 * Thread that, once started, hands its whole run to the queue's runLoop method.
 */
package app.queue;

class QueueThread extends Thread
{
    final TaskQueue queue;

    QueueThread(TaskQueue queue, String name)
    {
        super(name);
        this.queue = queue;
    }

    @Override
    public void run()
    {
        queue.runLoop();
    }
}
