/*
 * Notifier that calls onChange on each registered Listener, passing the owning ElementCache as the
 * switchboard that changed.
 */
package app.map.item;

import app.railway.control.ListenerNotifier;
import app.util.SynchronizedList;

class ItemSubscriber extends ListenerNotifier<Listener> {
    final ElementCache owner;

    ItemSubscriber(final ElementCache owner, final SynchronizedList list) {
        super(list);
        this.owner = owner;
    }

    @Override
    protected void notifyListener(final Listener listener) {
        listener.onChange(owner);
    }
}
