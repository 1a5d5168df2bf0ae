package app.adapter;

import app.core.railway.display.Outline;

class OutlineSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    OutlineSink(ItemWriter target) {
        this.target = target;
    }

    /**
     * Anything but an Outline fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeOutline((Outline)value);
    }
}
