/*
 * Slot table whose slots are StateSlot buffers of the requested size, with syncMain passed through
 * to SlotTable.
 */
package galvenor.generator;

import app.control.SlotTable;

public final class StateSlotTable extends SlotTable<MotorolaState, StateSlot> {

  public StateSlotTable(int size, boolean syncMain) {
    super(new StateSlot[size], syncMain);
  }

  @Override
  protected StateSlot createSlot(int size) {
    return new StateSlot(size);
  }
}
