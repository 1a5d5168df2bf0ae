/*
 * Carries one update of a control interface and, for each BlockListener it is handed, calls
 * onBlockUpdated with the stored manager and interface.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.control.ControlInterface;
import app.station.listeners.BlockListener;
import app.util.ImmutableSet;

class RouteNotifier extends ListenerNotifier<BlockListener> {
    final InterfaceManager manager;
    final ControlInterface route;

    RouteNotifier(InterfaceManager manager, ImmutableSet set, ControlInterface route) {
        super(set);
        this.manager = manager;
        this.route = route;
    }

    @Override
    protected void notifyListener(BlockListener l) {
        l.onBlockUpdated(manager, route);
    }
}
