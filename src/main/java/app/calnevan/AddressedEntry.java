/*
 * Immutable value pairing a target Node with an index, flags and a timeout, all fixed in the
 * constructor and read back through getters, passed around as a SessionMarker.
 */
package app.calnevan;

import app.control.SessionMarker;

public final class AddressedEntry implements SessionMarker
{
   private final Node target;
   private final int index;
   private final int flags;
   private final int timeout;

   public AddressedEntry(Node target, int index, int flags, int timeout) {
      this.target = target;
      this.index = index;
      this.flags = flags;
      this.timeout = timeout;
   }

   public int getIndex()
   { return index; }

   public Node getTarget()
   { return target; }

   public int getTimeout()
   { return timeout; }

   public int getFlags()
   { return flags; }
}
