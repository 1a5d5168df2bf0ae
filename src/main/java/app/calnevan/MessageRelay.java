/*
 * Driver that passes every message it receives straight to the controller's handleMessage. Calling
 * deliver directly has the same effect.
 */
package app.calnevan;

import app.control.ErrorListener;
import app.control.StreamPair;
import app.message.bytes.BinaryMessage;

class MessageRelay extends CalneVanDriver {
  
  final CalnevanController handler;
  
  MessageRelay(CalnevanController port, StreamPair streams, ErrorListener errorListener) {
    super(streams, errorListener);
    handler = port;
  }

  @Override
  protected void handleMessage(Message order) {
    deliver(order);
  }

  public void deliver(Message message) {
    handler.handleMessage(message);
  }

}
