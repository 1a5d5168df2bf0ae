/*
 * Notifier over a given listener set that tells each station listener the booster it was built
 * with has changed.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

class DecouplerListener extends ListenerNotifier<StationListener>
{
  final Booster owner;

  DecouplerListener(Booster owner, ImmutableSet listeners)
  {
    super(listeners);
    this.owner = owner;
  }

  @Override
  protected void notifyListener(StationListener listener)
  {
    listener.onBoosterChanged(this.owner);
  }
}
