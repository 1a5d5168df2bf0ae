/*
 * Notifies CombinedListener instances, as a ListenerNotifier, that a range of the owning
 * AbstractWagon has changed. It passes each listener the owner together with the row and column
 * captured at construction.
 */
package accessory;

import app.railway.control.ListenerNotifier;
import app.station.listeners.CombinedListener;
import app.util.ImmutableSet;

class RouteIndexTask extends ListenerNotifier<CombinedListener> {
    final AbstractWagon owner;
    final int row;
    final int column;

    RouteIndexTask(AbstractWagon owner, ImmutableSet listeners, int row, int column) {
        super(listeners);
        this.owner = owner;
        this.row = row;
        this.column = column;
    }

    @Override
    protected void notifyListener(CombinedListener listener) {
        listener.onRangeChanged(owner, row, column);
    }
}
