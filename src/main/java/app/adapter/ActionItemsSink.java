/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to ActionItems and handed to
 * writeActionItems.
 */
package app.adapter;

import app.railway.control.ActionItems;

class ActionItemsSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    ActionItemsSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeActionItems((ActionItems)value);
    }
}
