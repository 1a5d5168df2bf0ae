/*
 * Runs a periodic task for each node on one named scheduler thread and calls the subclass's
 * onTimeout with that node. start schedules a task and records an entry keyed by the node's id,
 * removeFor and clearAll cancel entries, and stop also shuts the executor down. The entry list is
 * guarded by the instance monitor.
 */
package app.calnevan;

import app.util.DequeList;
import app.thread.NamedThreadFactory;

import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Watchdog
{
   private static Logger LOG = Logger.getLogger(Watchdog.class.getName());

   /**
    * May hold several entries with equal keys, and removeFor cancels all of them.
    */
   private final DequeList<WatchdogEntry> entries = DequeList.empty();
   private final ScheduledExecutorService executor;


   static final class WatchdogEntry
   {
      private final NodeId key;
      private final int timeoutMs;
      private final ScheduledFuture<?> future;

      public WatchdogEntry(NodeId key, int timeoutMs, ScheduledFuture<?> future) {
         this.key = key;
         this.timeoutMs = timeoutMs;
         this.future = future;
      }

      /**
       * A run already in progress finishes; only later runs are prevented.
       */
      public boolean cancel()
      { return future.cancel(false); }

      public NodeId getKey()
      { return key; }

      @Override
      public String toString() {
         return key.describe() +  ", timeout=" + timeoutMs + " ms";
      }
   }

   public Watchdog() {
      executor = Executors.newScheduledThreadPool(1, NamedThreadFactory.plain("CalneVan-WatchDog", 7));
   }

   public final synchronized void clearAll() {
      for ( WatchdogEntry entry: entries) {
         entry.cancel();
      }
      entries.clear();
   }

   public final synchronized void removeFor( NodeId id ) {
      Iterator<WatchdogEntry> it = entries.iterator();
      WatchdogEntry entry;

      while (it.hasNext()) {
         entry = it.next();
         if ( entry.getKey().equals(id) ) {
            entry.cancel();
            it.remove();
         }
      }
   }

   public abstract void onTimeout(Node id);

   public final synchronized void start(Node node, int timeout ) {
      // The first onTimeout call comes at once, and later ones come timeout/2 ms after each run
      // ends, e.g. every 500 ms for 1000. A timeout below 2 makes the delay 0, which the executor
      // rejects with IllegalArgumentException.
      ScheduledFuture<?> future = executor.scheduleWithFixedDelay(new WatchdogTask(this, node),0, timeout / 2, TimeUnit.MILLISECONDS);
      NodeId id = node.getId();
      WatchdogEntry entry = new WatchdogEntry(id, timeout, future);
      entries.add(entry);
      if ( LOG.isLoggable(Level.CONFIG) ) {
         LOG.config("Add " + entry);
      }
   }

   public final void stop() {
      clearAll();

      if ( ! executor.isShutdown() ) {
         executor.shutdown();

         try {
            // Tasks get 50 ms to finish before shutdownNow interrupts them, and after this the
            // executor rejects any task that start schedules.
            if ( ! executor.awaitTermination(50, TimeUnit.MILLISECONDS) ) {
               executor.shutdownNow();
            }
         }
         catch (InterruptedException ok) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
         }
      }
   }

   @Override
   public synchronized String toString()
   { return "Watchdog: " + entries.toString(); }
}
