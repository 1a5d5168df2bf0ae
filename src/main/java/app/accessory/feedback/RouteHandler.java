package app.accessory.feedback;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Class {@code RouteHandler} forwards the transmitted messages
 * to its owner.
 *
 */
class RouteHandler extends Transmitter {

    /** The owner of the class. */
    final AccessoryController owner;

    RouteHandler(AccessoryController owner, StreamPair pair,
          ErrorListener error, int pause) {
        super(pair, error, pause);
        this.owner = owner;
    }

    /**
     * Every message handed in goes to the owner without filtering.
     */
    @Override
    protected void handleMessage(Message msg) {
        owner.handleMessage(msg);
    }
}
