/*
 * Runs a collection of items through a Scheduler, with subclasses supplying delays through
 * computeDelay and the per-item work through runItem. An empty collection finishes at once, and a
 * missing scheduler reports cancellation. Otherwise the items are copied into a concurrent queue,
 * and a QueueWorker starts either now or after the first item's delay. A single pending Cancelable
 * is kept, which cancel clears and cancels.
 */
package app.railway.control;

import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

public abstract class DelayedListExecutor<T> implements Cancellable {

    private static Logger LOG = Logger.getLogger(DelayedListExecutor.class.getName());

    private final AtomicReference<Cancelable> pending = new AtomicReference<>();
    private final ChangeListener2 listener;

    private volatile boolean cancelled;

    protected DelayedListExecutor(ChangeListener2 listener) {
        this.listener = listener;
    }

    /**
     * Only the newest task stays pending: getAndSet installs it atomically, and the task it
     * displaces is cancelled with false.
     */
    private void swapTask(Cancelable task) {
        Cancelable prev = this.pending.getAndSet(task);
        if (prev != null) {
            prev.cancel(false);
        }
    }

    public abstract int computeDelay(T item, boolean first);

    protected final void onCanceled() {
        LOG.fine("DelayedListExecutor canceled");
        if (this.listener != null) {
            this.listener.onAdded(this);
        }
    }

    public final void execute(Scheduler scheduler, Collection<T> items) {
        if (items.isEmpty()) {
            this.finish();
        } else if (scheduler == null) {
            LOG.warning("No scheduler available to execute delayed items");
            this.onCanceled();
        } else {
            // Clears any earlier cancel flag so that it does not stop this new run.
            this.reset();
            Queue<T> queue = new ConcurrentLinkedQueue<>(items);
            int delay = this.computeDelay(queue.peek(), false);
            QueueWorker task = new QueueWorker(this, queue, scheduler);
            // Without a delay the worker runs right away, otherwise it is scheduled
            if (delay == 0) {
                // Executing at once yields no handle, so any earlier pending task is cancelled and
                // the slot is left empty.
                this.swapTask(null);
                scheduler.execute(task);
            } else {
                Cancelable cancel = scheduler.schedule(task, delay);
                this.swapTask(cancel);
            }
        }
    }

	/**
	 * Registers a follow-up task. If cancel has already set the flag, the task is cancelled at
	 * once and the listener is notified instead of storing the task.
	 */
	final void attachTask(Cancelable task) {
        if (this.isCanceled()) {
            task.cancel(false);
            this.onCanceled();
        } else {
            this.swapTask(task);
        }
    }

    public abstract boolean runItem(T item, Scheduler scheduler);

    protected final void finish() {
        this.pending.set(null);
        if (this.listener != null) {
            this.listener.onRemoved(this);
        }

    }

    protected void reset() {
        this.cancelled = false;
    }

    public final void cancel() {
        this.cancelled = true;
        Cancelable canceled = this.pending.getAndSet(null);
        if (canceled != null) {
            canceled.cancel(false);
        }

    }

    public final boolean isCanceled() {
        return this.cancelled;
    }
}
