/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to WaitingChance and passed to
 * writeWaitingChance.
 */
package app.adapter;

import app.railway.control.WaitingChance;

class WaitingChanceSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    WaitingChanceSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeWaitingChance((WaitingChance)value);
    }
}
