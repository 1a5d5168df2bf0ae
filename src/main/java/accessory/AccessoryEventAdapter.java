/*
 * Keeps a TurnoutListener registered on RollingStock objects: it is attached when an object is
 * reported added and detached when it is reported removed.
 */
package accessory;

import app.railway.control.RollingStock;
import app.station.listeners.TurnoutListener;

public final class AccessoryEventAdapter extends ListenerSet<RollingStock, TurnoutListener> {
    public AccessoryEventAdapter(TurnoutListener listener) {
        super(listener);
    }

    @Override
    public void onAdded(RollingStock obj, TurnoutListener l) {
        obj.addListener(l);
    }

    @Override
    public void onRemoved(RollingStock obj, TurnoutListener l) {
        obj.removeListener(l);
    }
}
