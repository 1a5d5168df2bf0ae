/*
 * Delivers one block attribute change to BlockObserver instances as a ListenerNotifier, which
 * calls notifyListener for each listener it holds. The values are fixed at construction.
 */
package accessory;

import app.railway.control.Block;
import app.railway.control.ElementAttribute;
import app.railway.control.ListenerNotifier;
import app.station.listeners.BlockObserver;
import app.util.ImmutableSet;

class RouteEventTask extends ListenerNotifier<BlockObserver> {
    final BlockManager owner;
    final Block context;
    final ElementAttribute source;
    final Object payload;

    RouteEventTask(BlockManager owner, ImmutableSet listeners, Block context, ElementAttribute source, Object payload) {
        super(listeners);
        this.owner = owner;
        this.context = context;
        this.source = source;
        this.payload = payload;
    }

    @Override
    protected void notifyListener(BlockObserver listener) {
        // The BlockManager owner is not passed on; observers receive only the block, the attribute
        // and the value.
        listener.onBlockPropertyChanged(context, source, payload);
    }
}
