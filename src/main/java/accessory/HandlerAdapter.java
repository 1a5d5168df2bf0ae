/*
 * Locomotive listener that forwards two events to a FeedbackRelay: a state change sets its alarm
 * from state.isOn(), and a removal reports the rolling stock as a removed feedback.
 */
package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class HandlerAdapter extends EmptyLocListener {
  
  final FeedbackRelay handler;
  
  HandlerAdapter(FeedbackRelay handler) {
    this.handler = handler;
  }

  @Override
  public void onStateChanged(RollingStock rollingStock, TimedValue state) {
    handler.setAlarm(state.isOn());
  }
  
  @Override
  public void onRemoved(RollingStock rollingStock) {
    handler.onFeedbackRemoved(rollingStock);
  }

}
