/*
 * Adapts a Source to ValueReader: read ignores the given item and returns the ElementId from
 * readId.
 */
package app.adapter;

import app.railway.control.ElementId;
import app.railway.control.Typed;

class ElementIdProvider implements Source.ValueReader {
    final Source target;

    ElementIdProvider(Source target) {
        this.target = target;
    }

    @Override
    public ElementId read(Typed item) {
        return this.target.readId();
    }
}
