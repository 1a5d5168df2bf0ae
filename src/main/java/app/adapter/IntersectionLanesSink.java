/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to IntersectionLanes and passed to
 * writeIntersectionLanes.
 */
package app.adapter;

import app.railway.control.IntersectionLanes;

class IntersectionLanesSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    IntersectionLanesSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeIntersectionLanes((IntersectionLanes)value);
    }
}
