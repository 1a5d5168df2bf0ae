/*
 * Listener set for platforms that registers the given platform listener on each platform that is
 * added and unregisters it from each one that is removed.
 */
package accessory;

import app.railway.control.Platform;
import app.station.listeners.PlatformListener;

public final class ListenerBroadcaster 
    extends ListenerSet<Platform, PlatformListener>
{
  
  public ListenerBroadcaster(PlatformListener ls)
  {
    super(ls);
  }
  

  @Override
  public void onAdded(Platform tr, PlatformListener ql)
  {
    tr.addListener(ql);
  }
  
  
  @Override
  public void onRemoved(Platform tr, PlatformListener ql)
  {
    tr.removeListener(ql);
  }
}
