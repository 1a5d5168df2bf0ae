/*
 * Keeps the set of track routes (Block3 items) and reports changes to listeners and to InfoServer
 * clients. Membership changes happen inside synchronized(this); listener and client notifications
 * run after the lock is released. State requests are sent to the remote side when there is a
 * client connection, and applied locally otherwise.
 */
package accessory;

import app.station.listeners.TrackRouteListener;
import app.railway.control.EventDispatcher;
import app.railway.control.Block3;
import app.railway.control.ItemProperty2;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class TrackRouteManager extends
	AbstractItemCollection<Block3, ItemProperty2, TrackRouteListener>
	implements WiredListener {
	private static Logger logger = Logger.getLogger(TrackRouteManager.class.getName());

	public TrackRouteManager(final TaskHost host) {
		super(host);
	}

	@Override
	protected final void onPropertyChanged(final Block3 item,
			final ItemProperty2 property, final Object o) {
		// Property changes are wrapped in a RouteDispatchTask for the dispatcher rather than
		// delivered inline.
		EventDispatcher.execute(new RouteDispatchTask(this, getListeners(), item, property, o));
		logger.finer("TrackRoute definition changed.");
	}

	@Override
	public final void onWiredChanged(final Block3 part, final boolean state) {
		// When connected as a client, the request goes to the remote side as SET_TRACK_ROUTE and
		// nothing changes locally. Otherwise the state is applied through setItemState.
		final ClientConnection host = getConnection();
		if (host != null) {
			host.getDispatcher().sendAttribute(getController(), part.getName(),
					MessageSubtype.SET_TRACK_ROUTE, state);
		} else {
			setItemState(part, state);
		}
	}

	@Override
	public final boolean canAdd(final Block3 route) {
		boolean b;
		// Adding the route and attaching this manager to it happen together under the lock;
		// listeners and clients are notified only after it is released.
		synchronized (this) {
			b = addIfAbsent(route);
			if (b) {
				route.addPart(this);
			}
		}
		if (b) {
			notifyAdded(route);
		}
		return b;
	}

	@Override
	public Block3 createItem(final String name, final String description) {
		// Only builds a TrackRoute; it is not added until canAdd or filter is called.
		return new TrackRoute(name, description);
	}

	protected final void notifyAdded(final Block3 item) {
		final ImmutableSet<TrackRouteListener> listeners = getListeners();
		for (final TrackRouteListener listener : listeners) {
			listener.onAdded(this, item);
		}
		logger.finer("TrackRoute added.");
		final InfoServer schedule = getInfoServer();
		if (schedule != null) {
			if (schedule.hasClients()) {
				StateBroadcaster connection = schedule.getClientManager();
				connection.sendAdd(getController(), item);
			}
		}
	}

	@Override
	public final void setItemState(final Block3 item, final boolean state) {
		// Clients hear of the change only when setEnabled reports that the state actually changed.
		if (item.setEnabled(state)) {
			final InfoServer schedule = getInfoServer();
			if (schedule != null) {
				if (schedule.hasClients()) {
					StateBroadcaster connection = schedule.getClientManager();
					connection.sendAttribute(getController(), item.getName(),
							MessageSubtype.TRACK_ROUTE_CHANGED, state);
				}
			}
		}
	}

	@Override
	public final ImmutableList2<Block3> filter(
			final Collection<Block3> newItems) {
		List<Block3> rejected;
		List<Block3> remaining;
		// Replaces the whole contents. The old list is taken and the store cleared, then each new
		// item is added. Items addIfAbsent refuses are collected in rejected, disposed and
		// returned, and the old routes that filterNew returns are disposed too.
		synchronized (this) {
			ImmutableList2<Block3> oldRoutes = getAll();
			clearAll();
			rejected = null;
			for (final Block3 item : newItems) {
				final boolean b = addIfAbsent(item);
				if (b) {
					item.addPart(this);
				} else {
					if (rejected == null) {
						rejected = ListFactory.newList();
					}
					rejected.add(item);
				}
			}
			remaining = filterNew(oldRoutes);
		}
		if (rejected != null) {
			// Disposal and notification run outside the lock.
			disposeAll(rejected);
		}
		disposeAll(remaining);
		notifyContentsChanged();
		return ImmutableList2.copyOf(rejected);
	}

	protected final void notifyRemoved(final Block3 item) {
		final ImmutableSet<TrackRouteListener> listeners = getListeners();
		for (final TrackRouteListener listener : listeners) {
			listener.onRemoved(this, item);
		}
		logger.finer("TrackRoute removed.");
		final InfoServer schedule = getInfoServer();
		if (schedule != null) {
			if (schedule.hasClients()) {
				StateBroadcaster connection = schedule.getClientManager();
				connection.sendRemove(getController(), item);
			}
		}
	}

	@Override
	public final void clear() {
		ImmutableList2<Block3> old = getAll();
		clearAll();
		disposeAll(old);
		notifyContentsChanged();
	}

	@Override
	public final boolean remove(final Block3 route) {
		Block3 old;
			// Removal is by name. The result is true only when the removed object is the very one
			// passed in. If a different route with the same name was stored, it is still disposed,
			// but false is returned.
			synchronized (this) {
				old = removeByName(route.getName());
			}
		if (old != null) {
			old.dispose();
			notifyRemoved(route);
		}
		return old == route;
	}

	@Override
	protected final MessageCategory getController() {
		// Category attached to every client message this manager sends.
		return MessageCategory.TRACK_ROUTE;
	}

	protected final void notifyContentsChanged() {
		final ImmutableSet<TrackRouteListener> listeners = getListeners();
		for (final TrackRouteListener listener : listeners) {
			listener.onListChanged(this);
		}
		logger.finer("TrackRoutes contents changed.");
		final InfoServer schedule = getInfoServer();
		if (schedule != null) {
			if (schedule.hasClients()) {
				StateBroadcaster connection = schedule.getClientManager();
				connection.sendSet(getController(), this);
			}
		}
	}
}
