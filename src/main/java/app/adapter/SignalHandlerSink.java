/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to SignalHandler and written through
 * writeCondition.
 */
package app.adapter;

import app.railway.control.SignalHandler;

class SignalHandlerSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    SignalHandlerSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeCondition((SignalHandler)value);
    }
}
