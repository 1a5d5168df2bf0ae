/*
 * Base class for work queue entries. describe feeds toString, and a tryMerge that returns true
 * lets WorkQueue replace this queued item with the new one.
 */
package app.worker;

/**
 * Item in the work queue.
 *
 */
public abstract class QueueItem {
  protected abstract void describe(StringBuilder s);

  public abstract boolean tryMerge(QueueItem other);

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder(32);
    describe(b);
    return b.toString();
  }
}
