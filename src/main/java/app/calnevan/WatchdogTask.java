/*
 * Runnable that the watchdog executor runs repeatedly; each run passes its node to the watchdog's
 * onTimeout.
 */
package app.calnevan;

class WatchdogTask implements Runnable
{
   final Watchdog watchdog;
   final Node entry;

   WatchdogTask(Watchdog watchdog, Node entry) {
      this.watchdog = watchdog;
      this.entry = entry;
   }

   @Override
   public void run() {
      watchdog.onTimeout(entry);
   }
}
