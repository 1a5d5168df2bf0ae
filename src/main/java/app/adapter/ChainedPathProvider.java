package app.adapter;

import app.io.ChainedPath;
import app.railway.control.Typed;

class ChainedPathProvider implements DataDecoder.ValueReader {
    final DataDecoder target;

    ChainedPathProvider(DataDecoder target) {
        this.target = target;
    }

    /**
     * The item argument is ignored; the path comes only from the decoder.
     */
    @Override
    public ChainedPath read(Typed item) {
        return this.target.readPath();
    }
}
