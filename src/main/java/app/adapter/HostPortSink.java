/*
 * Adapts an ItemWriter to ValueWriter: values are cast to HostPort and passed to writeHostPort.
 */
package app.adapter;

import app.discovery.HostPort;

class HostPortSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    HostPortSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeHostPort((HostPort)value);
    }
}
