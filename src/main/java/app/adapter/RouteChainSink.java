/*
 * Adapts an ItemWriter to ValueWriter: values are cast to RouteChain and passed to
 * writeRouteChain.
 */
package app.adapter;

import app.railway.control.RouteChain;

class RouteChainSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    RouteChainSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeRouteChain((RouteChain)value);
    }
}
