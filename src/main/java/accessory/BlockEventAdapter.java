/*
 * Keeps a ControlListener registered on Controller objects: it is attached when a controller is
 * reported added and detached when it is reported removed.
 */
package accessory;

import app.railway.control.Controller;
import app.station.listeners.ControlListener;

public final class BlockEventAdapter extends ListenerSet<Controller, ControlListener> {
    public BlockEventAdapter(ControlListener listener) {
        super(listener);
    }

    @Override
    public void onAdded(Controller obj, ControlListener l) {
        obj.addListener(l);
    }

    @Override
    public void onRemoved(Controller obj, ControlListener l) {
        obj.removeListener(l);
    }
}
