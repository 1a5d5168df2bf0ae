/*
 * Handles a received message along with the peer it came from.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;

public interface MessageRouter<M extends BinaryMessage> {
    void route(Dispatchable<M> peer, M message);
}
