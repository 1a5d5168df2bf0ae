/*
 * Message dispatcher over a layout controller and control interface. It forwards each address
 * given to handleAddress to the booster manager for release, passing the protocol first and the
 * number second.
 */
package app.booster;

import app.railway.control.LayoutController;
import train.net.protocol.Protocol;
import app.control.ControlInterface;
import app.control.MessageDispatcher;

class RequestHandler extends MessageDispatcher {

    final BoosterManager manager;

    RequestHandler(BoosterManager handler, LayoutController fb, ControlInterface dev) {
        super(fb, dev);
        manager = handler;
    }

    @Override
    protected void handleAddress(int addr, Protocol protocol) {
        manager.releaseAddress(protocol, addr);
    }

}
