/*
 * Request sender bound to one S88Base. Each message the RequestSender base passes to handleMessage
 * is forwarded to the owner's handleEvent.
 */
package app.booster;

import app.control.ErrorListener;
import app.control.StreamPair;

/**
 * Sends requests to the μCon devices synchronously.
 */
class S88Sender extends RequestSender {

    final S88Base owner;

    S88Sender(S88Base handler, StreamPair stream, ErrorListener li, int timeout) {
        super(stream, li, timeout);
        owner = handler;
    }

    @Override
    protected void handleMessage(S88Message msg) {
        owner.handleEvent(msg);
    }

}
