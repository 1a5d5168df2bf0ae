/*
 * Buffers Motorola frames with a four-entry slot array. When a frame stops, it is merged into each
 * non-null slot, and a slot is replaced only when merge returns a different instance.
 */
package galvenor.generator;

import app.control.MessageBuffer;

public final class StateSlot extends MessageBuffer<MotorolaState> {

  public StateSlot(int size) {
    super(size, new MotorolaState[4]);
  }

  @Override
  protected void onStopped(MotorolaState msg) {
    for (int i = 0, n = slotCount(); i < n; ++i) {
      MotorolaState slot = getSlot(i);
      if(slot != null) {
        MotorolaState merged = slot.merge(msg);
        if (merged != slot) {
          setSlot(i, merged);
        }
      }
    }
  }

  @Override
  public String toString() {
    return "Motorola slot: " + getId();
  }

}
