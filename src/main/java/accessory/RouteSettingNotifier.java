/*
 * Carries a single property change of a control interface: the manager, interface, property and
 * new value are fixed at construction. notifyListener delivers that change to each BlockListener
 * it is handed.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.control.ControlInterface;
import app.control.Property;
import app.station.listeners.BlockListener;
import app.util.ImmutableSet;

class RouteSettingNotifier extends
        ListenerNotifier<BlockListener> {
    final InterfaceManager manager;
    final ControlInterface route;
    final Property setting;
    final Object value;

    RouteSettingNotifier(InterfaceManager manager, ImmutableSet set,
            ControlInterface route, Property setting, Object value) {
        super(set);
        this.manager = manager;
        this.route = route;
        this.setting = setting;
        this.value = value;
    }

    @Override
    protected void notifyListener(BlockListener l) {
        l.onBlockPropertyChanged(manager, route, setting, value);
    }
}
