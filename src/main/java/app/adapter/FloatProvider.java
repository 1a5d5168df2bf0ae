/*
 * Adapts a Source to ValueReader: read ignores the item and returns readFloat's value.
 */
package app.adapter;

import app.railway.control.Typed;

class FloatProvider implements Source.ValueReader {
    final Source target;

    FloatProvider(Source target) {
        this.target = target;
    }

    @Override
    public Float read(Typed item) {
        return this.target.readFloat();
    }
}
