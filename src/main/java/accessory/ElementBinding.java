package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.StationListener;
import app.util.SynchronizedList;

/**
 * Notifies each controller listener that the owning controller changed.
 */
class ElementBinding extends ListenerNotifier<StationListener> {

    final BaseController owner;

    ElementBinding(BaseController owner, SynchronizedList<StationListener> list) {
        super(list);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(StationListener listener) {
        listener.onChanged(owner);
    }
}
