/*
 * Notifier task that reports a changed range of a locomotive to sensor listeners through
 * onRangeChanged, with the first and last bounds fixed at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.SensorListener;
import app.util.ImmutableSet;

class RangeApplyTask extends ListenerNotifier<SensorListener>
{
  final AbstractLocomotive owner;
  final int first;
  final int last;
  
  RangeApplyTask(AbstractLocomotive t, 
      ImmutableSet<SensorListener> rs, int fr, int lt)
  {
    super(rs);
    owner = t;
    first = fr;
    last = lt;
  }
  

  @Override
  protected void notifyListener(
      SensorListener qh)
  {
    qh.onRangeChanged(owner, first, last);
  }
}
