/*
 * Notifier task that tells sensor listeners one indexed value of a locomotive changed, calling
 * onValueChanged with the locomotive and the index given at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

class SlotApplyTask extends ListenerNotifier<SensorListener>
{
  final AbstractLocomotive owner;
  final int index;
  
  SlotApplyTask(AbstractLocomotive t, ImmutableSet<SensorListener> rs, int i)
  {
    super(rs);
    owner = t;
    index = i;
  }
  

  @Override
  protected void notifyListener(SensorListener qh)
  {
    qh.onValueChanged(owner, index);
  }
}
