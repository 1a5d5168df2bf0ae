/*
 * Keeps the collection of stations and reports every change to local listeners and, when an info
 * server has clients, to those clients. The collection is changed under a lock on this manager,
 * while disposal, listener calls and broadcasting run after the lock is released. A state request
 * goes to the remote server when a client connection exists; otherwise it is applied here through
 * onRouteChanged, which notifies only when the station's checkState accepts the state.
 */
package accessory;

import app.railway.control.EventDispatcher;
import app.railway.control.StationProperty;
import app.railway.control.StationState;
import app.railway.control.StationType2;
import app.railway.control.Train;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.station.listeners.StationListener;
import app.util.ImmutableList2;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Manages station items.
 */
public class StationManager extends AbstractItemCollection<Train, StationProperty, StationListener>
	implements RouteListener2 {
	private static Logger logger = Logger.getLogger(StationManager.class.getName());

	/**
	 * Constructor.
	 * @param host a task host.
	 */
	public StationManager(TaskHost host) {
		super(host);
	}

	@Override
	public Train create(String name, String description, StationType2 type) {
		return new Station(name, description, type);
	}

	@Override
	protected final void onPropertyChanged(Train item, StationProperty property, Object value) {
		// Listeners are not called here; a notifier task carrying the listener set and the change
		// is handed to the event dispatcher.
		EventDispatcher.execute(new DispatchTask3(this, getListeners(), item, property, value));
		logger.finer("Station definition changed.");
	}

	@Override
	public final void onRouteChanged(Train source, StationState state) {
		// When checkState rejects the state, neither listeners nor clients hear anything.
		if (source.checkState(state)) {
			notifyStateChanged(source);
			InfoServer server = this.getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendAttribute(this.getController(), source.getName(), MessageSubtype.STATE_CHANGED, state);
			}
		}
	}

	@Override
	public final boolean canAdd(Train station) {
		final boolean added;
		// Adding and setting the route form one locked step, so code synchronizing on this manager
		// never finds the station in the collection without its route; listeners are told only
		// after the lock is released.
		synchronized (this) {
			added = addIfAbsent(station);
			if (added) {
				station.setRoute(this);
			}
		}
		if (added) {
			this.notifyStationAdded(station);
		}
		return added;
	}

	@SuppressWarnings("unchecked")
	protected final void notifyStateChanged(Train source) {
		EventDispatcher.execute(new TrainStateNotifier(this, getListeners(), source));
		logger.finer("Station state changed.");
	}

	@Override
	public final void bind(Train source, StationState state) {
		// With a client connection the request is only sent to the server and nothing changes
		// locally; without one the state is applied here.
		ClientConnection connection = this.getConnection();
		if (connection != null) {
			final StateBroadcaster sender = connection.getDispatcher();
			sender.sendAttribute(getController(), source.getName(), MessageSubtype.SET_STATE, state);
		} else {
			this.onRouteChanged(source, state);
		}
	}

	@Override
	public final ImmutableList2<Train> filter(final Collection<Train> items) {
		List<Train> duplicates = null;
		final List<Train> deleted;
		// Replaces the whole collection: the old list is saved, the collection is cleared and each
		// item is added. An item that addIfAbsent rejects is kept as a duplicate, and filterNew
		// yields old items no longer present. For example items [C, C2] where C2 is rejected after
		// C: C is added with this manager as route, C2 is disposed and returned.
		synchronized (this) {
			final ImmutableList2<Train> oldList = this.getAll();
			this.clearAll();
			for (Train item : items) {
				final boolean added = this.addIfAbsent(item);
				if (added) {
					item.setRoute(this);
				} else {
					if (duplicates == null) {
						duplicates = ListFactory.newList();
					}
					duplicates.add(item);
				}
			}
			deleted = this.filterNew(oldList);
		}
		// Disposal and the collective change notice happen outside the lock.
		if (duplicates != null) {
			this.disposeAll(duplicates);
		}
		this.disposeAll(deleted);
		this.notifyStationsChanged();
		return ImmutableList2.copyOf(duplicates);
	}

	@SuppressWarnings("unchecked")
	protected final void notifyStationAdded(Train station) {
		for (StationListener listener : this.getListeners()) {
			listener.onStationAdded(this, station);
		}
		logger.finer("Station added.");
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAdd(getController(), station);
		}
	}

	@Override
	public final void clear() {
		// The snapshot is taken before clearAll so the removed stations can still be disposed; one
		// collective change notice replaces per-station removal events.
		final ImmutableList2<Train> list = this.getAll();
		this.clearAll();
		this.disposeAll(list);
		this.notifyStationsChanged();
	}

	@SuppressWarnings("unchecked")
	protected final void notifyStationRemoved(Train station) {
		for (StationListener listener : this.getListeners()) {
			listener.onStationRemoved(this, station);
		}
		logger.finer("Station removed.");
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRemove(getController(), station);
		}
	}

	@Override
	public final boolean remove(Train station) {
		Train deleted;
		synchronized (this) {
			// Removal is by name, so a different station object with the same name is removed,
			// disposed and reported too.
			deleted = this.removeByName(station.getName());
		}
		if (deleted != null) {
			deleted.dispose();
			this.notifyStationRemoved(station);
		}
		// True only when the removed instance is the very object passed in.
		return deleted == station;
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.STATION;
	}

	@SuppressWarnings("unchecked")
	protected final void notifyStationsChanged() {
		for (StationListener listener : this.getListeners()) {
			listener.onStationsChanged(this);
		}
		logger.finer("Stations changed.");
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendSet(getController(), this);
		}
	}
}
