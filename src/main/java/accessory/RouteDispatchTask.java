/*
 * Delivers one route property change to RoutePropertyListener instances as a ListenerNotifier,
 * which calls notifyListener for each listener it holds. The owner, Block3 kind, property and
 * value are fixed at construction, so each listener receives the same four values.
 */
package accessory;

import app.railway.control.Block3;
import app.railway.control.ItemProperty2;
import app.railway.control.ListenerNotifier;
import app.station.listeners.RoutePropertyListener;
import app.util.ImmutableSet;

class RouteDispatchTask extends ListenerNotifier<RoutePropertyListener> {
    final TrackRouteManager owner;
    final Block3 kind;
    final ItemProperty2 property;
    final Object payload;

    RouteDispatchTask(TrackRouteManager owner, ImmutableSet listeners, Block3 kind, ItemProperty2 property, Object payload) {
        super(listeners);
        this.owner = owner;
        this.kind = kind;
        this.property = property;
        this.payload = payload;
    }

    @Override
    protected void notifyListener(RoutePropertyListener listener) {
        listener.propertyChanged(this.owner, this.kind, this.property, this.payload);
    }
}
