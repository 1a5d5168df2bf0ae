package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.BoosterListener;
import app.util.ImmutableSet;

/**
 * Tells each listener in the fixed set that the given booster changed.
 */
class OccupancyNotifier extends ListenerNotifier<BoosterListener> {
    final Booster owner;

    OccupancyNotifier(Booster owner, ImmutableSet set) {
        super(set);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(BoosterListener l) {
        l.boosterChanged(owner);
    }
}
