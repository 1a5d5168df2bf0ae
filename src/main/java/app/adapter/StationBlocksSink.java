/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to StationBlocks and passed to
 * writeStationBlocks.
 */
package app.adapter;

import app.railway.control.StationBlocks;

class StationBlocksSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    StationBlocksSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeStationBlocks((StationBlocks)value);
    }
}
