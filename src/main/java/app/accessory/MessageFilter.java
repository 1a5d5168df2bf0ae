/*
 * Forwards each Frame given to accept to the owning RektorBooster's sendFrame and returns that
 * result.
 */
package app.accessory;

import app.control.Filter;
import app.control.Frame;

class MessageFilter implements Filter<Frame> {

    MessageFilter(RektorBooster controller) {
        this.owner = controller;
    }

    final RektorBooster owner;

    @Override
    public boolean accept(Frame data) {
        return owner.sendFrame(data);
    }
}
