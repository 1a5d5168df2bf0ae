/*
 * Adapts a Source to ValueReader: read ignores the given item and returns what readFuel yields.
 */
package app.adapter;

import app.railway.control.Fuel;
import app.railway.control.Typed;

class FuelProvider implements Source.ValueReader {
    final Source target;

    FuelProvider(Source target) {
        this.target = target;
    }

    @Override
    public Fuel read(Typed item) {
        return this.target.readFuel();
    }
}
