/*
 * Passes every message received on an unprefixed XpressNetCommunicator link straight to the owning
 * CommandConnection's handleMessage, with no filtering or translation. CommandConnection builds
 * this forwarder when prefix is off.
 */
package app.control.driver;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

class PlainForwarder extends XpressNetCommunicator {

    final CommandConnection owner;

    PlainForwarder(CommandConnection owner, StreamPair connection, ErrorListener listener) {
        super(connection,listener);
        this.owner = owner;
    }

    @Override
    protected void handleMessage(XpressNetMessage msg) {
        forward(msg);
    }

    protected void forward(XpressNetMessage m) {
        owner.handleMessage(m);
    }

}
