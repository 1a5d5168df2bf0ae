/*
 * Adapts a Source to ValueReader: read ignores the item and returns the result of readAddressPart.
 */
package app.adapter;

import app.railway.control.Address2;
import app.railway.control.Typed;

class Address2Provider implements Source.ValueReader {
    final Source target;

    Address2Provider(Source target) {
        this.target = target;
    }

    @Override
    public Address2 read(Typed item) {
        return this.target.readAddressPart();
    }
}
