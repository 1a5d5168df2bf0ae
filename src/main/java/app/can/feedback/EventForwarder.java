package app.can.feedback;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Forwards the events into the controller
 *
 */
class EventForwarder extends RequestChannel {

    /**
     * The handler that receives the feedback updates
     */
    final CanSession handler;

    /**
     * Creates a new event reader
     *
     * @param handler the event handler
     * @param stream  the stream connection
     * @param error   the error handler
     */
    EventForwarder(CanSession handler, StreamPair stream, ErrorListener error) {
        super(stream, error);
        this.handler = handler;
    }

    @Override
    protected void handleMessage(CanMessage msg) {
        // Every message the channel dispatches as an event goes here, and the session sorts it by
        // type.
        handler.sendNodes(msg);
    }

}
