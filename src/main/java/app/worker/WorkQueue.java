/*
 * Runs items on one dedicated worker thread. Producers call addFirst or addLast under the queue's
 * monitor and notify the worker, which loops in runLoop, taking items through takeNext and passing
 * each to the subclass's process. When the item at the chosen end accepts tryMerge, the new item
 * replaces it instead of being added. start must be called before any work runs. shutdown lets the
 * worker drain what is queued, while shutdownNow interrupts it and returns the leftover items.
 */
package app.worker;

import app.util.DequeList;
import app.util.ImmutableList2;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asynchronous queue.
 *
 */
public abstract class WorkQueue<I extends QueueItem> {
  /**
   * Constructs work queue with given name for thread; thread priority is set to 7.
   *
   * @param name Name of the thread.
   */
  public WorkQueue(String name) {
    this(name, 7);
  }

  /**
   * Constructs work queue with given name for thread and priority.
   *
   * @param name           Name of the thread.
   * @param threadPriority Priority, like {@link Thread#MAX_PRIORITY} or {@link Thread#NORM_PRIORITY}.
   */
  public WorkQueue(String name, int threadPriority) {
    worker = new WorkerThread(this, name);
    worker.setPriority(threadPriority);
    items = DequeList.empty();
  }

  /**
   * Takes the next item from the work queue, waiting for one to arrive.
   * Returns null if the queue is finished and empty or the worker is interrupted,
   * e.g. by {@link #shutdownNow()}.
   *
   * @return The next item.
   */
  private synchronized I takeNext() {
    if (items.size() > 1 && log.isLoggable(Level.FINER))
      log.finer("Queue: " + items);

    for (; ; ) {
      I item = pollItem();
      // Items are still handed out after shutdown, so a plain shutdown drains the queue before the
      // loop ends. null is returned only once the queue is both empty and finished.
      if (item != null || isFinished())
        return item;

      // Block until something gets pushed
      try {
        // The wait is bounded, so the finished flag is checked again at least once a second.
        wait(1000);
      } catch (InterruptedException e) {
        log.finer(worker.getName() + " interrupted");
        // Returning null stops runLoop, which is one way the interrupt from shutdownNow ends the
        // worker.
        return null;
      }
    }
  }

  private I pollItem() {
    return items.poll();
  }

  /**
   * Gets a snapshot of the current work items.
   *
   * @return List with current work items.
   */
  public final synchronized ImmutableList2<I> snapshot() {
    return ImmutableList2.copyOf(items);
  }

  /**
   * Waits until the worker thread has finished or the timeout has passed.
   *
   * @param timeout Timeout in milliseconds.
   */
  public final void awaitWorker(long timeout) {
    try {
      worker.join(timeout);
    } catch (InterruptedException e) {
      // Restore the interrupt flag
      Thread.currentThread().interrupt();
    }
  }

  public final synchronized boolean addFirst(I item) {
    if (isFinished()) {
      log.severe("Cannot add to queue, because it is finished");
      return false; // Not valid to send anything now
    }

    // If the first item accepts the merge, the new item takes its place at index 0. For example,
    // with [A, B] and A.tryMerge(C) returning true, the queue becomes [C, B].
    if (items.isEmpty())
      items.add(item);
    else if (items.getFirst().tryMerge(item))
      items.set(0, item);
    else
      items.addFirst(item);

    notify();
    return true;
  }

  public final synchronized void clear() {
    items.clear();
  }

  public final synchronized boolean addLast(I item) {
    if (isFinished()) {
      log.severe("Cannot add to queue, because it is finished");
      return false; // Not valid to send anything now
    }

    // Works like addFirst but at the tail. With [A, B] and B.tryMerge(C) returning true, the queue
    // becomes [A, C].
    if (items.isEmpty())
      items.add(item);
    else if (items.getLast().tryMerge(item))
      items.set(items.size() - 1, item);
    else
      items.addLast(item);

    notify();
    return true;
  }

  /**
   * Processes the next item.
   * Called from work queue thread.
   *
   * @param item The next item.
   */
  protected abstract void process(I item);

  /**
   * Returns true if the queue is already finished and will not accept any items anymore.
   */
  public final boolean isFinished() {
    return finished;
  }

  /**
   * The run loop, which takes items and processes them, until no more item is returned.
   */
  final void runLoop() {
    for (; ; ) {
      I item = takeNext();
      if (item == null) {
        break;
      }
      try {
        process(item);
      } catch (Throwable e) {
        log.severe("Runtime exception: " + e);
        e.printStackTrace();
      }
    }
    if (log.isLoggable(Level.FINE)) log.fine(Thread.currentThread().getName() + " finished");
  }

  /**
   * Shut down safely.
   */
  public final void shutdown() {
    if (finished) return;  // Already called
    // finished is volatile, so addFirst and addLast refuse new items from now on. notifyAll then
    // wakes a waiting worker so it sees the flag.
    finished = true;
    log.fine("Shutting down queue");
    synchronized (this) {
      notifyAll();
    }
  }

  /**
   * Shuts down immediately, interrupts the worker thread and returns the not yet processed items.
   *
   * @return The unprocessed items in the queue, which are removed from it.
   */
  public final ImmutableList2<I> shutdownNow() {
    finished = true;
    synchronized (this) {
      // Taken under the monitor, so the worker cannot take an item between the snapshot and the
      // clear.
      ImmutableList2<I> unprocessed = snapshot();
      worker.interrupt();
      log.fine("Shutting down queue now with interrupt");
      clear();
      return unprocessed;
    }
  }

  public final synchronized void start() {
    // A thread can be started only once, so later calls do nothing.
    if (worker.getState() == Thread.State.NEW) worker.start();
  }

  /**
   * Builds a string from the descriptions of the items in the queue.
   */
  @Override
  public String toString() {
    StringBuilder s = new StringBuilder(128);
    // Iterating over a snapshot avoids holding the monitor while items describe themselves. The
    // descriptions are joined without separators.
    Iterator<I> iterator = snapshot().iterator();
    while (iterator.hasNext()) iterator.next().describe(s);
    return s.toString();
  }

  private final DequeList<I> items;
  private final Thread worker;
  private static Logger log = Logger.getLogger(WorkQueue.class.getName());
  private volatile boolean finished;
}
