/*
 * Connection hook that hands each MotorolaState to the booster manager's retrying send and returns
 * that call's result.
 */
package app.booster;

import galvenor.generator.Connection;
import galvenor.generator.MotorolaState;

class StatusFilter implements Connection {

    final BoosterManager manager;

    StatusFilter(BoosterManager man) {
        super();
        manager = man;
    }

    @Override
    public boolean accept(MotorolaState data) {
        return manager.sendWithRetry(data);
    }

}
