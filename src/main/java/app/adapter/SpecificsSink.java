/*
 * Adapts an ItemWriter to ValueWriter: values are cast to Specifics and passed to writeSpecifics.
 */
package app.adapter;

import app.control.Specifics;

class SpecificsSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    SpecificsSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeSpecifics((Specifics)value);
    }
}
