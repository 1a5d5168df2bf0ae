/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the path from readPath.
 */
package app.adapter;

import app.io.ChainedPath;
import app.railway.control.Typed;

class ChainedPathProvider implements Source.ValueReader {
    final Source target;

    ChainedPathProvider(Source target) {
        this.target = target;
    }

    @Override
    public ChainedPath read(Typed item) {
        return this.target.readPath();
    }
}
