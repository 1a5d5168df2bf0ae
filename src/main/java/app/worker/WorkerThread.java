/*
 * Thread subclass whose run calls the owning WorkQueue's runLoop, so the queue's items are
 * processed on this thread.
 */
package app.worker;

/**
 * Worker thread running {@link WorkQueue#runLoop()}.
 *
 */
class WorkerThread extends Thread {
  final WorkQueue owner;

  WorkerThread(WorkQueue owner, String name) {
    super(name);
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.runLoop();
  }
}
