/*
 * Adapts an ItemWriter to ValueWriter: each value is cast to StationTrainTypes and passed to
 * writeStationTrainTypes.
 */
package app.adapter;

import app.railway.control.StationTrainTypes;

class StationTrainTypesSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    StationTrainTypesSink(ItemWriter target) {
        this.target = target;
    }

    @Override
    public void write(Object value) {
        this.target.writeStationTrainTypes((StationTrainTypes)value);
    }
}
