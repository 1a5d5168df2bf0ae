/*
 * Passes each message that the RmxSession base hands to handleMessage straight to the owning
 * LocSession's dispatch, which routes it by message type.
 */
package app.command.session;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

class EventRelay extends RmxSession {

    final LocSession owner;

    /**
     * The stream pair, error listener and frame-printing flag go to the base session; owner
     * receives every handled message.
     */
    EventRelay(LocSession owner, StreamPair input, ErrorListener errors, boolean printFrames) {
        super(input, errors, printFrames);
        this.owner = owner;
    }

    @Override
    protected void handleMessage(RmxMessage message) {
        forwardMessage(message);
    }

    protected void forwardMessage(RmxMessage message) {
        owner.dispatch(message);
    }
}
