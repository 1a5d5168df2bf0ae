/*
 * Delivers an action item to each AccessoryListener through onAdded; ActionItem.self posts it
 * whenever the item's version changes.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.AccessoryListener;
import app.util.ImmutableSet;

class ChangeTask extends ListenerNotifier<AccessoryListener> {

    final ActionItem item;

    @Override
    protected void notifyListener(final AccessoryListener listener) {
        listener.onAdded(item);
    }

    ChangeTask(final ActionItem item, final ImmutableSet listeners) {
        super(listeners);
        this.item = item;
    }

}
