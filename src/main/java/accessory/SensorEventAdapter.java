/*
 * Forwards rolling-stock state changes to the turntable as feedback ready and removals as feedback
 * removed, without passing on the timed value.
 */
package accessory;

import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class SensorEventAdapter extends EmptyLocListener
{
  final Turntable owner;
  
  SensorEventAdapter(Turntable t)
  {
    owner = t;
  }
  
  @Override
  public void onStateChanged(RollingStock eh, TimedValue trip)
  {
    owner.onFeedbackReady(eh);
  }
  
  @Override
  public void onRemoved(RollingStock eh)
  {
    owner.onFeedbackRemoved(eh);
  }
}
