/*
 * Works through a queue of items for a DelayedListExecutor, one item at a time, on a Scheduler.
 * After each item it stops on cancel or when the queue is empty, and otherwise asks for the delay
 * before the next item. A non-zero delay schedules this same worker again and returns, so later
 * items run in later scheduled runs that share the same queue.
 */
package app.railway.control;

import java.util.Queue;

class QueueWorker implements Runnable {
  final Queue queue;
  final Scheduler target;
  final DelayedListExecutor processor;

  QueueWorker(final DelayedListExecutor proc, final Queue queue, final Scheduler target) {
    this.processor = proc;
    this.queue = queue;
    this.target = target;
  }

  @Override
  public void run() {
    int ret = 0;
    while (true) {
      final Object next = queue.poll();
      if (next == null) {
        processor.finish();
        return;
      }
      // Records whether the item succeeded (1) or not (0), and passes this on to computeDelay.
      ret = processor.runItem(next, target) ? 1 : 0;
      if (processor.isCanceled()) {
        processor.onCanceled();
        return;
      }
      // Peeks instead of polling so the next item stays queued until the following pass takes it.
      final Object more = queue.peek();
      if (more == null) {
        processor.finish();
        return;
      }
      // A delay of 0 keeps the loop going at once on the same thread.
      ret = processor.computeDelay(more, ret > 0);
      if (ret != 0) {
        // continue with the remaining items after the computed delay
        processor.attachTask(target.schedule(this, ret));
        return;
      }
    }
  }
}
