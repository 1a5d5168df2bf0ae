/*
 * Forwards rolling-stock events to the owning item registry: occupancy changes update its
 * feedback, state changes set the feedback state to whether the timed value is on, and removals
 * reset the feedback.
 */
package accessory;

import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.station.listeners.EmptyLocListener;

class BlockEventAdapter2 extends EmptyLocListener
{
  final ItemRegistry owner;
  
  BlockEventAdapter2(ItemRegistry gt)
  {
    owner = gt;
  }

  @Override
  public void onOccupancyChanged(
      RollingStock endB, Occupancy v)
  {
    owner.updateFeedback(endB);
  }
  
  @Override
  public void onStateChanged(
      RollingStock startB, TimedValue tx)
  {
    owner.setFeedbackState(startB, tx.isOn());
  }
  
  @Override
  public void onRemoved(RollingStock s)
  {
    owner.resetFeedback(s);
  }
}
