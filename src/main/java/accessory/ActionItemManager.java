/*
 * Keeps the set of Route entries and registers itself as a listener on each route it holds. It
 * reports adds, removals and whole-list changes to its LocListeners and, when the InfoServer has
 * clients, to the client manager. Route start, stop, finish and index events go out through the
 * client connection's dispatcher under the ACTION category. Membership changes happen under the
 * object's lock, while disposal and notifications run after the lock is released.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.railway.control.BlockProperty;
import app.railway.control.EventDispatcher;
import app.railway.control.NamedItem;
import app.railway.control.Route;
import app.station.listeners.LocListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public class ActionItemManager extends AbstractItemCollection<Route, BlockProperty, LocListener> implements
		ElementListener {

	private static Logger log = Logger.getLogger(ActionItemManager.class.getName());

	protected ActionItemManager(final TaskHost host) {
		super(host);
	}

	@Override
	public final void handleReset(final Route route) {
		// Without a connection the finish event is dropped.
		final ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendEvent(getController(), route.getName(), MessageSubtype.FINISH);
		}
	}

	@Override
	public final void setIndex(final Route route, final int index) {
		// An index change is sent only for an index the route reports as available, and only to an
		// info server that currently has clients.
		if (route.isAvailable(index)) {
			final InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendIndexed(getController(), route.getName(), MessageSubtype.ACTION_CHANGED,
						index);
			}
		}
	}

	@Override
	public final void handleSet(final Route route, final NamedItem item) {
		final ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendOptionalItem(getController(), route.getName(), MessageSubtype.START, item);
		}
	}

	@Override
	protected final void onPropertyChanged(final Route route, final BlockProperty id, final Object newVal) {
		// Listeners are reached through an ObjectApplyTask handed to the event dispatcher, not
		// called here directly.
		EventDispatcher.execute(new ObjectApplyTask(this, getListeners(), route, id, newVal));
		log.finer("Action item definition changed.");
	}

	@Override
	public final void handleClear(final Route route, final NamedItem item) {
		final ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendOptionalItem(getController(), route.getName(), MessageSubtype.STOP, item);
		}
	}

	@Override
	public final boolean canAdd(final Route route) {
		final boolean added;
		// Adding and listener registration happen together under the lock, so a held route always
		// has this manager listening. A route that addIfAbsent rejects gets no listener.
		synchronized (this) {
			added = addIfAbsent(route);
			if (added) {
				route.addListener(this);
			}
		}
		// Listeners are notified outside the lock.
		if (added) {
			fireAdded(route);
		}
		return added;
	}

	@Override
	public final ImmutableList2<Route> filter(final Collection<Route> newList) {
		final List<Route> removed;
		List<Route> failed;
		// Clears and refills the list in one locked step, and routes that addIfAbsent rejects are
		// collected as failed.
		synchronized (this) {
			final ImmutableList2<Route> oldList = getAll();
			clearAll();
			failed = null;
			for (Route route : newList) {
				if (addIfAbsent(route)) {
					route.addListener(this);
				} else {
					if (failed == null) {
						failed = ListFactory.newList();
					}
					failed.add(route);
				}
			}
			// Entries of the old list picked by filterNew are disposed after the lock is released,
			// together with the failed ones.
			removed = filterNew(oldList);
		}
		if (failed != null) {
			disposeAll(failed);
		}
		disposeAll(removed);
		fireContentsChanged();
		// The returned list holds the rejected routes.
		return ImmutableList2.copyOf(failed);
	}

	protected final void fireAdded(final Route route) {
		for (final LocListener l : getListeners()) {
			l.onRouteChanged(this, route);
		}
		log.finer("ActionItem added.");
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAdd(getController(), route);
		}
	}

	@Override
	public final void clear() {
		final ImmutableList2<Route> oldList = getAll();
		clearAll();
		disposeAll(oldList);
		fireContentsChanged();
	}

	protected final void fireRemoved(final Route route) {
		for (final LocListener l : getListeners()) {
			l.onRouteRemoved(this, route);
		}
		log.finer("ActionItem removed.");
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRemove(getController(), route);
		}
	}

	@Override
	public final boolean remove(final Route item) {
		final Route removed;
		synchronized (this) {
			// Removal is by name, so an entry with the same name but a different instance can be
			// the one removed.
			removed = removeByName(item.getName());
		}
		if (removed != null) {
			removed.dispose();
			fireRemoved(item);
		}
		// True only when the removed entry is the very instance passed in.
		return removed == item;
	}

	@Override
	public Route newEntry(final String name, final String id, final boolean predefined) {
		return new ActionRunner(name, id, predefined);
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.ACTION;
	}

	protected final void fireContentsChanged() {
		for (final LocListener l : getListeners()) {
			l.onAdded(this);
		}
		log.finer("ActionItems contents changed.");
		final InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendSet(getController(), this);
		}
	}

}
