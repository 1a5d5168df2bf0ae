/*
 * A peer that accepts outgoing messages and keeps its own index counters.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;

public interface Dispatchable<M extends BinaryMessage> extends Peer {
    IndexTable getIndexTable();
    void send(M message);
}
