/*
 * Keeps a registry of Platform routes and reports each addition, removal or bulk change to
 * CarRouteListener instances and, when an info server has connected clients, to its client
 * manager. The collection is changed only inside synchronized(this), while listener callbacks,
 * disposal and client messages run after the lock is released. Property changes are not notified
 * inline but are handed to the EventDispatcher as a SignalUpdateTask. Every accepted route is cast
 * to BaseRoute to record this registry as its owner, so routes added here must be BaseRoute
 * instances.
 */
package accessory;

import app.railway.control.EventDispatcher;
import app.railway.control.Platform;
import app.railway.control.PropertyKey;
import app.adapter.MessageCategory;
import app.station.listeners.CarRouteListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class CarRouteRegistry extends AbstractItemCollection<Platform, PropertyKey, CarRouteListener> implements PlatformItems {
    private static Logger log = Logger.getLogger(CarRouteRegistry.class.getName());

    public CarRouteRegistry(TaskHost host) {
        super(host);
    }

    @Override
    protected final void onPropertyChanged(Platform route, PropertyKey key, Object value) {
        // Listeners are not called on the caller's thread here; the change is wrapped in a task
        // and queued through EventDispatcher.
        EventDispatcher.execute(new SignalUpdateTask(this, getListeners(), route, key, value));

        log.finer("CarRoute definition changed.");
    }

    @Override
    public final boolean canAdd(Platform route) {
        synchronized (this) {
            // A route that addIfAbsent rejects sets route to null, so the method returns false and
            // no added event is fired.
            if (addIfAbsent(route)) {
                ((BaseRoute) route).setOwner(this);

            } else {
                route = null;
            }
        }
        // The added event fires after the synchronized block, so listener code never runs while
        // this registry's monitor is held.
        if (route != null) {
            fireAdded(route);
            return true;
        }
        return false;
    }

    @Override
    public Platform create(String name, String description, boolean active) {
        return new CarRoute(name, description, active);
    }

    protected final void fireAdded(Platform route) {
        for (CarRouteListener listener : getListeners()) {
            listener.carRouteAdded(this, route);
        }

        log.finer("CarRoute added.");

        InfoServer s = getInfoServer();

        // Clients are messaged only when a server exists and reports connected clients; otherwise
        // only local listeners hear of the addition.
        if (s != null && s.hasClients()) {
            s.getClientManager().sendAdd(getController(), route);
        }
    }

    @Override
    public final ImmutableList2<Platform> filter(Collection<Platform> routes) {
        List<Platform> unmapped;
        List<Platform> staleRoutes;
        // The whole contents are replaced: the old routes are captured, the registry is cleared,
        // and each given route is re-added; any route addIfAbsent rejects is collected in
        // unmapped.
        synchronized (this) {
            ImmutableList2<Platform> oldRoutes = getAll();
            clearAll();
            unmapped = null;
            for (Platform route : routes) {
                if (addIfAbsent(route)) {
                    ((BaseRoute) route).setOwner(this);

                } else {
                    // Routes that could not be added are handed back to the caller
                    if (unmapped == null) {
                        unmapped = ListFactory.newList();
                    }
                    unmapped.add(route);
                }
            }
            // The list computed from the old routes is disposed below as stale, after the lock is
            // released.
            staleRoutes = filterNew(oldRoutes);
        }
        if (unmapped != null) {
            disposeAll(unmapped);
        }
        disposeAll(staleRoutes);

        // A single changed event covers the whole replacement, rather than one added or removed
        // event per route.
        fireChanged();

        return ImmutableList2.copyOf(unmapped);
    }

    protected final void fireRemoved(Platform route) {
        for (CarRouteListener listener : getListeners()) {
            listener.carRouteRemoved(this, route);
        }

        log.finer("CarRoute removed.");

        InfoServer s = getInfoServer();

        if (s != null && s.hasClients()) {
            s.getClientManager().sendRemove(getController(), route);
        }
    }

    @Override
    public final void clear() {
        // The old routes are captured before clearAll so they can still be disposed afterwards.
        ImmutableList2<Platform> oldRoutes = getAll();
        clearAll();
        disposeAll(oldRoutes);

        fireChanged();
    }

    @Override
    public final boolean remove(Platform route) {
        Platform removed;
        synchronized (this) {
            // Removal is by name, so a different instance with the same name is removed too; the
            // method then returns false, because it compares the removed object with the argument
            // by identity.
            removed = removeByName(route.getName());
        }
        if (removed != null) {
            removed.dispose();
            // The removed event carries the argument, not the instance that was actually taken
            // out.
            fireRemoved(route);
        }
        return (removed == route);
    }

    @Override
    protected final MessageCategory getController() {
        return MessageCategory.CAR_ROUTE;
    }

    protected final void fireChanged() {
        for (CarRouteListener listener : getListeners()) {
            listener.carRoutesChanged(this);
        }

        log.finer("CarRoutes changed.");

        InfoServer s = getInfoServer();

        if (s != null && s.hasClients()) {
            // Unlike add and remove, which send one route, a change sends the whole registry
            // through sendSet.
            s.getClientManager().sendSet(getController(), this);
        }
    }
}
