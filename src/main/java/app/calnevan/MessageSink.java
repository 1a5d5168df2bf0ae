/*
 * Hands each node whose watchdog period ran out to the owning controller's powerOnNode; the timing
 * itself comes from the Watchdog base class.
 */
package app.calnevan;

/**
 * The controller's watchdog: each time a node's watchdog period comes round, the node is sent the
 * power state again (only while the interface is at GO), so it does not switch itself off.
 */
final class MessageSink extends Watchdog
{
   private final CalnevanController owner;

   MessageSink(CalnevanController owner) {
      this.owner = owner;
   }

   @Override
   public void onTimeout(Node node) {
      owner.powerOnNode(node);
   }
}
