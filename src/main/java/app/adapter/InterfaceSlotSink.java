/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to InterfaceSlot and passed to
 * writeInterfaceSlot.
 */
package app.adapter;

import app.control.InterfaceSlot;

class InterfaceSlotSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    InterfaceSlotSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeInterfaceSlot((InterfaceSlot)value);
    }
}
