package app.adapter;

import app.railway.control.TrainSpeeds;

class OutlineSink implements ItemWriter.ValueWriter {
    final ItemWriter target;

    OutlineSink(ItemWriter target) {
        this.target = target;
    }

    /**
     * The train speeds (Source.readTransform). Anything but TrainSpeeds fails the cast; null reaches the writer unchanged.
     */
    @Override
    public void write(Object value) {
        this.target.writeTrainSpeeds((TrainSpeeds)value);
    }
}
