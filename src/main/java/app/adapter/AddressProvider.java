/*
 * Adapts a Source to ValueReader: read ignores the given item and returns whatever readAddress
 * yields.
 */
package app.adapter;

import app.railway.control.Address;
import app.railway.control.Typed;

class AddressProvider implements Source.ValueReader {
    final Source target;

    AddressProvider(Source target) {
        this.target = target;
    }

    @Override
    public Address read(Typed item) {
        return this.target.readAddress();
    }
}
