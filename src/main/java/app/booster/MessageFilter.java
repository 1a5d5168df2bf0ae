/*
 * Frame filter that hands each frame to the booster manager's retrying send and returns that
 * call's result.
 */
package app.booster;

import app.control.Filter;
import app.control.Frame;

class MessageFilter implements Filter<Frame> {

    final BoosterManager manager;

    MessageFilter(BoosterManager man) {
        super();
        manager = man;
    }

    @Override
    public boolean accept(Frame data) {
        return manager.sendWithRetry(data);
    }

}
