package app.adapter;

import app.railway.control.Typed;

class FloatProvider implements DataDecoder.ValueReader {
    final DataDecoder target;

    FloatProvider(DataDecoder target) {
        this.target = target;
    }

    /**
     * The item argument is ignored; the decoder's float is returned boxed.
     */
    @Override
    public Float read(Typed item) {
        return this.target.readFloat();
    }
}
