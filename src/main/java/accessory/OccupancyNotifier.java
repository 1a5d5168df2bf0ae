package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.ImmutableSet;

/**
 * Tells each listener in the fixed set that the given booster changed. The set holds the
 * booster's StationListeners (as DecouplerListener's), told by onBoosterChanged.
 */
class OccupancyNotifier extends ListenerNotifier<StationListener> {
    final Booster owner;

    OccupancyNotifier(Booster owner, ImmutableSet set) {
        super(set);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(StationListener l) {
        l.onBoosterChanged(owner);
    }
}
