package app.adapter;

import app.railway.control.Scale;

class DisplaySink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    DisplaySink(ItemWriter target) {
        this.target = target;
    }

    /**
     * The layout scale (Source.readMeasureUnit). Anything but a Scale fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeScale((Scale)value);
    }
}
