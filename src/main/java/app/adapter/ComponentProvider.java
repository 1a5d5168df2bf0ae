/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the LengthLimits from
 * readLengthLimits.
 */
package app.adapter;

import app.railway.control.LengthLimits;
import app.railway.control.Typed;

class ComponentProvider implements Source.ValueReader {
    final Source target;

    ComponentProvider(Source target) {
        this.target = target;
    }

    @Override
    public LengthLimits read(Typed item) {
        return this.target.readLengthLimits();
    }
}
