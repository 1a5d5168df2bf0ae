package galvenor.command;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Connection to the Galvenor interface forwarding received messages to the
 * command station.
 */
class ForwardingHandler extends Requester {
    final CommandStation owner;

    /**
     * Creates a connection to the Galvenor interface with the provided error
     * handler.
     *
     * @param msgHandler message receiver
     * @param streams streams of the connection
     * @param errHandler error handler
     */
    ForwardingHandler(CommandStation msgHandler, StreamPair streams, ErrorListener errHandler) {
        super(streams, errHandler);
        owner = msgHandler;
    }

    /**
     * CommandStation.send() also calls this directly, so outgoing messages pass through sendNodes
     * as well as the ones forwarded here.
     */
    @Override
    protected void handleMessage(Message request) {
        // forward the message to the command station
        owner.sendNodes(request);
    }
}
