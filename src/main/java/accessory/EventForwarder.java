/*
 * Station listener that routes controller events to a signal block. A Signal3 that is added
 * becomes a manual signal. A changed signal type releases that signal's side if one is set.
 * Removal and disposal both report the controller through onSignalChanged.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Controller;
import app.railway.control.GroupSide;
import app.railway.control.LayoutProperty;
import app.railway.control.Signal3;
import app.station.listeners.BaseStationListener;

class EventForwarder extends BaseStationListener
{
  final SignalBlock target;
  
  EventForwarder(SignalBlock m)
  {
    target = m;
  }
  
  @Override
  public void onAdded(Controller ctl)
  {
    if (ctl instanceof Signal3)
    {
      target.onManualSignal((Signal3)ctl);
    }
  }
  
  @Override
  public void onPropertyChanged(Controller ctl, 
      LayoutProperty nm, Object val)
  {
    if (nm == LayoutProperty.SIGNAL_TYPE)
    {
      // Precondition: only a Signal3 reports SIGNAL_TYPE, otherwise this cast throws
      // ClassCastException.
      Signal3 pr = (Signal3)ctl;
      GroupSide sd = target.getDirection(pr);
      if (sd.isSet())
        target.releaseSide(sd);
    }
  }
  
  @Override
  public void notifyDisposed(Attribute2 obj)
  {
    // Disposal goes through onRemoved, so both entry points reach onSignalChanged.
    onRemoved((Controller)obj);
  }
  
  @Override
  public void onRemoved(Controller obj)
  {
    target.onSignalChanged(obj);
  }
}
