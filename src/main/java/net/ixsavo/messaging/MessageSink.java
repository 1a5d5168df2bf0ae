/*
 * Single-method consumer that receives messages one at a time.
 */
package net.ixsavo.messaging;

import app.message.bytes.BinaryMessage;

public interface MessageSink<M extends BinaryMessage> {
    void accept(M m);
}
