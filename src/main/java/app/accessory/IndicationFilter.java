/*
 * Passes each MotorolaState it is offered to the owning RektorBooster's sendFrame and returns that
 * call's result.
 */
package app.accessory;

import galvenor.generator.Connection;
import galvenor.generator.MotorolaState;

class IndicationFilter implements Connection {

    IndicationFilter(RektorBooster controller) {
        this.owner = controller;
    }

    final RektorBooster owner;

    @Override
    public boolean accept(MotorolaState state) {
        return owner.sendFrame(state);
    }
}
