package app.adapter;

import app.core.railway.display.Display;

class DisplaySink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    DisplaySink(ItemWriter target) {
        this.target = target;
    }

    /**
     * Anything but a Display fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeDisplay((Display)value);
    }
}
