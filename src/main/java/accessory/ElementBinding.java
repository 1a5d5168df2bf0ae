/*
 * Notifier that delivers an update to each LayoutListener in the given list by calling onUpdate
 * with the BaseController it was built for.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.LayoutListener;
import app.util.SynchronizedList;

class ElementBinding extends ListenerNotifier<LayoutListener> {

    final BaseController owner;

    ElementBinding(BaseController owner, SynchronizedList<LayoutListener> list) {
        super(list);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(LayoutListener listener) {
        listener.onUpdate(owner);
    }
}
