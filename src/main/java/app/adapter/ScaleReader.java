/*
 * Adapts Source.readMeasureUnit to the ValueReader interface; the item argument is ignored and the
 * scale always comes from the source.
 */
package app.adapter;

import app.railway.control.Scale;
import app.railway.control.Typed;

/**
 * The decoder's MeasureUnitReader: reads a layout scale value (Source.readMeasureUnit).
 */
class ScaleReader implements Source.ValueReader {
    final Source target;

    ScaleReader(Source target) {
        this.target = target;
    }

    @Override
    public Scale read(Typed item) {
        return this.target.readMeasureUnit();
    }
}
