/*
 * Station listener that forwards to a FeedbackRelay. An added controller's state, cast to
 * AccessoryState, goes to onStatus. A disposed attribute is cast to Controller and handled as a
 * removal, so both removal and disposal end in onTargetRemoved.
 */
package accessory;

import app.railway.control.AccessoryState;
import app.railway.control.Attribute2;
import app.railway.control.Controller;
import app.station.listeners.BaseStationListener;

class ReceiverAdapter extends BaseStationListener {
  
  final FeedbackRelay handler;

  ReceiverAdapter(FeedbackRelay handler) {
    this.handler = handler;
  }

  @Override
  public void onAdded(Controller controller) {
    handler.onStatus((AccessoryState) controller.getState());
  }
  
  @Override
  public void notifyDisposed(Attribute2 attribute) {
    onRemoved((Controller) attribute);
  }
  
  @Override
  public void onRemoved(Controller controller) {
    handler.onTargetRemoved(controller);
  }

}
