package app.control;

import app.message.bytes.BinaryMessage;

/** A {@code functional} interface to process incoming messages.
 */
public interface Handler {

    /** Processes a message which has just been received.
     *
     * @param msg the message instance with raw input bytes already available
     */
    void		handle(BinaryMessage msg);
}
