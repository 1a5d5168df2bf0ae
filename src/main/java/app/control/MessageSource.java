/*
 * Source interface that yields one message of type M per get call.
 */
package app.control;

import app.message.bytes.BinaryMessage;

public interface MessageSource <M extends BinaryMessage> {

    M   get();
}
