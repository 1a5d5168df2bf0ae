/*
 * Keeps the collection of trains (segments) and carries out train commands as a client or as a
 * server. Each command first checks for a client connection: if one exists the command is only
 * sent to the remote server; otherwise it is applied to the segment, local listeners are told when
 * the segment reports a change, and the result is broadcast to info-server clients even when
 * nothing changed. Starting, stopping, finishing and routing to a block are delegated to a route
 * manager built in the constructor and shut down in close.
 */
package accessory;

import app.station.listeners.SegmentListener;
import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.railway.control.BlockChangeType;
import app.railway.control.BlockReservation;
import app.railway.control.ControlMode;
import app.railway.control.Direction;
import app.railway.control.EventDispatcher;
import app.railway.control.Locomotive;
import app.railway.control.NamedProperty;
import app.railway.control.PropertyKey2;
import app.railway.control.RouteController;
import app.railway.control.Segment;
import app.railway.control.SpeedSource;
import app.railway.control.Switchable;
import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.flow.path.RouteMessage;
import app.flow.path.RouteReserver;
import app.flow.path.RouteState;
import app.station.listeners.DataListener;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.ListFactory;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * Contains and manages train items.
 */
public abstract class TrainManager extends AbstractItemCollection<Segment, PropertyKey2, SegmentListener>
	implements TrackListener2, DataListener {
	
	private static Logger logger = Logger.getLogger(TrainManager.class.getName());
	/**
	 * Created in the constructor from the host's routes; it runs start, stop, finish and route-to
	 * commands and is told when trains are removed, replaced or cleared.
	 */
	private final RouteManager routeManager;
	
	/**
	 * Constructor.
	 */
	public TrainManager(TaskHost host) {
		super(host);
		this.routeManager = new RouteManager(host.getRoutes());
		// close detaches this manager again before shutting the route manager down.
		this.routeManager.attach(this);
	}
	
	/**
	 * Touches only reversed vehicles: removes the given direction status when the vehicle
	 * reference faces forward, otherwise the reverse of that direction.
	 */
	private void updateBlockDirection(VehicleRef<?> info, Direction direction) {
		final Locomotive feedback = info.getVehicle();
		if (feedback.isReversed()) {
			if (info.getDirection().isForward()) {
				feedback.removeStatus(direction);
			} else {
				feedback.removeStatus(direction.reverse());
			}
		}
	}

	/**
	 * Adds specified switchable item to this collection. 
	 */
	@Override
	public Segment segmentOf(Switchable block) {
		// creates actual train instance
		final Segment item;
		// The new segment is named by baseName from the switchable's name and copies its
		// description and on state; creation and adding form one locked step, and listeners are
		// told after the lock is released.
		synchronized (this) {
			item = this.create(this.baseName(block.getName()),
				block.getDescription(), 
				block.isOn());
			final boolean added = this.addIfAbsent(item);
			if (added) {
				item.setOwner(this);
			}
		}
		notifyTrainAdded(item);
		return item;
	}
	
	/**
	 * Sets desired speed.
	 * @param control a train item.
	 * @param desiredSpeed desired speed.
	 */
	@Override
	public final void setLength(Segment control, float desiredSpeed) {
		// Passes desiredSpeed as the start value and NaN as the desired value; there is no client
		// check, so this always updates locally and broadcasts.
		this.applySpeedRange(control, desiredSpeed, Float.NaN);
	}

	@Override
	public final void setSpeedRange(Segment control, float startSpeed, float desiredSpeed) {
		// A client sends startSpeed with SET_DESIRED_SPEED. The server applies the range to the
		// segment, then to the engine of the lead locomotive and of each trailing one; without a
		// lead no engine changes.
		final ClientConnection connection = this.getConnection();
		if (connection != null) {
			final StateBroadcaster sender = connection.getDispatcher();
			sender.sendAttribute(this.getController(), control.getName(), 
				MessageSubtype.SET_DESIRED_SPEED, startSpeed);
		} else {
			// server side functions
			this.applySpeedRange(control, startSpeed, desiredSpeed);
			final TrainConsist consist = control.getConsist();
			final LocomotiveItem power = consist.getLead();
			if (power != null) {
				power.getEngine().setSpeedRange(
					startSpeed, desiredSpeed);
				for (LocomotiveItem feedback: consist.getTrailingLocomotives()) {
					feedback.getEngine().setSpeedRange(
						startSpeed, desiredSpeed);
				}
			}
		}
	}

	@Override
	public final void setBlocks(Segment control, BlockReservation items) {
		// check if it is possible to call remote server
		final ClientConnection remote = this.getConnection();
		if (remote != null) {
			// we are a client
			final StateBroadcaster sender = remote.getDispatcher();
			sender.sendTrainChange(control, 
				MessageSubtype.SET_BLOCKS, 
				items);
		} else {
			// we are a server
			setReservation(control, items);
		}
	}
	
	@Override
	public final void setReservation(Segment control, BlockReservation items) {
		// update train properties
		final BlockReservation oldBlocks = control.getReservation();
		final boolean updated = control.tryReserve(items);
		if (updated) {
			this.notifyBlocksChanged(control, oldBlocks, false);
		}
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendTrainChange(control, MessageSubtype.BLOCKS_CHANGED, items);
		}
	}
	
	@SuppressWarnings("unchecked")
	protected final void notifyBlocksChanged(Segment model, BlockReservation oldItem, boolean directionChanged) {
		final ImmutableSet<SegmentListener> listeners = this.getListeners();
		for (SegmentListener listener : listeners) {
			listener.onBlocksChanged(this, model, oldItem, directionChanged);
		}
	}

	@Override
	public final void applyBlockChange(Segment control, BlockChangeType value, Block source) {
		// check if it is possible to call remote server
		final ClientConnection remote = this.getConnection();
		// Each change type is sent under the subtype of the same name, except SHUNT_TO, which goes
		// as ROUTE_TO with undirected true; ROUTE_TO sends false, the rest null, and unknown types
		// send nothing.
		if (remote != null) {
			// we are a client
			final StateBroadcaster sender = remote.getDispatcher();
			/**
			 * Block change type name.
			 */
			final MessageSubtype subType;
			Boolean undirected = null;
			switch (value) {
			case ADD_RESERVATION: // reserve ahead
				subType = MessageSubtype.ADD_RESERVATION; 
				break;
			case REMOVE_RESERVATION: // release ahead
				subType = MessageSubtype.REMOVE_RESERVATION;
				break;
			case ADD_RELEASE: // reserve behind
				subType = MessageSubtype.ADD_RELEASE;
				break;
			case REMOVE_RELEASE: // release behind
				subType = MessageSubtype.REMOVE_RELEASE;
				break;
			case REMOVE_BLOCK: // release current
				subType = MessageSubtype.REMOVE_BLOCK;
				break;
			case ROUTE_TO: // reserve forward
				undirected = false;
				subType = MessageSubtype.ROUTE_TO;
				break;
			case SHUNT_TO:
				undirected = true;
				subType = MessageSubtype.ROUTE_TO;
				break;
			case SET_TO: // set current
				subType = MessageSubtype.SET_TO;
				break;
			default:
				return;
			}
			sender.sendTrainEvent(control, subType, source, undirected);
		} else {
			// we are a server
			final RouteReserver control2 = this.getLayoutContext();
			BlockReservation items = control.getReservation();
			switch(value) {
			case ADD_RESERVATION: // reserve ahead
				// No target, or one already reserved, extends the route ahead; any other target
				// links a section from the last reserved block to it, and only when the
				// reservation is not empty.
				if (source == null || items.contains(source)) {
					control2.reserveForRoute(control);
				} else {
					if (!items.isEmpty()) {
						final Block last = items.getLastReserved();
						control2.linkSection(control, last, source);
					}
				}
				break;
			case REMOVE_RESERVATION: // release ahead
				// Without a target only the last reserved block is cancelled; with one, cancelUpTo
				// gets the whole reserved list and the target.
				if (items.hasReserved()) {
					ImmutableList2<Block> list = items.getReserved();
					if (source == null) {
						control2.cancelReservation(list.last(), control);
					} else {
						control2.cancelUpTo(list, control, source);
					}
				}
				break;
			case ADD_RELEASE: // reserve behind
				// Targets outside the reservation are ignored.
				if (source == null || items.contains(source)) {
					control2.releaseRoute(control);
				}
				break;
			case REMOVE_RELEASE:
				// release behind
				if (items.hasRelease()) {
					ImmutableList2<Block> list = items.getRelease();
					if (source == null) {
						control2.cancelReservation(list.last(), control);
					} else {
						control2.cancelUpTo(list, control, source);
					}
				}
				break;
			case REMOVE_BLOCK: // release current
				Block block;
				// Cancels one block by priority: last reserved, else last release, else the
				// control block. For example reserved [B3, B4] and release [B1] cancels B4; an
				// empty reservation cancels nothing.
				if (items.hasReserved()) {
					block = items.getLastReserved();
					control2.cancelReservation(block, control);
				} else if (items.hasRelease()) {
					block = items.getLastRelease();
					control2.cancelReservation(block, control);
				} else if (!items.isEmpty()) {
					block = items.getControl();
					control2.cancelReservation(block, control);
				}
				break;
			case SET_TO: // set current
				control2.cancelTrackRoute(source, control);
				break;
			case ROUTE_TO: // reserve forward
			case SHUNT_TO:
				// Routing starts from the segment's control block, so an empty reservation does
				// nothing; the last argument marks a shunt move.
				if (!items.isEmpty()) {
					Block block2 = items.getControl();
					this.routeManager.routeTo(control, block2, source,
						value == BlockChangeType.SHUNT_TO);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Schedules definition change notification.
	 * @param control an item instance.
	 * @param property updated property name.
	 * @param parameter property value.
	 */
	@SuppressWarnings("unchecked")
	protected final void onPropertyChanged(Segment control,
		PropertyKey2 property, Object parameter) {
		// Listeners are not called here; a notifier task is handed to the event dispatcher.
		EventDispatcher.execute(new PropertyChangeNotifier(this, getListeners(), control, property, parameter));
		logger.finer("Train definition changed.");
	}

	@Override
	public final void setControl(Segment control, ControlMode value) {
		final ClientConnection connection = this.getConnection();
		if (connection != null) {
			final StateBroadcaster sender = connection.getDispatcher();
			sender.sendAttribute(getController(), control.getName(),
				MessageSubtype.SET_CONTROL, value);
		} else {
			this.setControlMode(control, value);
		}
	}

	@Override
	public final void setControlMode(Segment control, ControlMode value) {
		// This manager notifies no listener for a mode change; it stores the mode and broadcasts
		// CONTROL_CHANGED.
		control.setControlMode(value);
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), control.getName(),
				MessageSubtype.CONTROL_CHANGED, value);
		}
	}

	@Override
	public final void applyDirection(Segment control, Direction value) {
		// The reservation read before the direction change is passed to listeners as the old
		// blocks.
		final BlockReservation items = control.getReservation();
		final boolean updated = control.setDirection(value);
		if (updated) {
			this.notifyBlocksChanged(control, items, true);
		}
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(
				getController(), 
				control.getName(),
				MessageSubtype.DIRECTION_CHANGED, 
				value);
		}
	}

	@Override
	public final void applyMessage(Segment control, RouteMessage value) {
		this.setRouteMessage(control, value);
	}

	@Override
	public final void setRouteState(Segment control, RouteState value) {
		// Listeners are told only when isAllowed returns true; clients get the route state either
		// way.
		final boolean updated = control.isAllowed(value);
		if (updated) {
			this.notifyRouteStateChanged(control);
		}
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), control.getName(),
				MessageSubtype.ROUTE_STATE_CHANGED, value);
		}
	}
	
	@Override
	public void onMessage(RouteController source, RouteMessage message) {
		// Route controller callbacks; the cast throws ClassCastException for a source that is not
		// a Segment.
		this.setRouteMessage((Segment)source, message);
	}

	@Override
	public void onStateChanged(RouteController source, RouteState routeState) {
		this.setRouteState((Segment)source, routeState);
	}

	/**
	 * Adds specified train to this collection.
	 * @param train an item instance.
	 * @return {@code true} if the item has been added.
	 */
	public final boolean addSegment(Segment train) {
		boolean added;
		// Ownership is set in the same locked step as the add; listeners hear only on success.
		synchronized (this) {
			added = this.addIfAbsent(train);
			if (added) {
				train.setOwner(this);
			}
		}
		if (added) {
			notifyTrainAdded(train);
		}
		return added;
	}

	/**
	 * Processes desired speed change.
	 * @param control an item instance.
	 */
	@SuppressWarnings("unchecked")
	protected final void notifyDesiredSpeed(Segment control) {
		ImmutableSet<SegmentListener> list = this.getListeners();
		for (SegmentListener item : list) {
			item.onDesiredSpeedChanged(this, control);
		}
	}

	@Override
	public final void setWeight(Segment control, float value) {
		// onTrainStep fires only when accepts returns true; clients get STEP_CHANGED with the
		// value either way.
		final boolean updated = control.accepts(value);
		if (updated) {
			this.notifyTrainStep(control);
		}
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), control.getName(),
				MessageSubtype.STEP_CHANGED, value); 
		}
	}
	
	public final void applySpeedRange(Segment control, float start, float desired) {
		// Listeners hear only when isInRange returns true; clients receive only the start value,
		// as DESIRED_SPEED_CHANGED.
		boolean updated = control.isInRange(start, desired);
		if (updated) {
			this.notifyDesiredSpeed(control);
		}
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), control.getName(),
				MessageSubtype.DESIRED_SPEED_CHANGED, start);
		}
	}

	@Override
	public final void setDirection(Segment control, Direction direction) {
		// check if it is possible to call remote server
		final ClientConnection remote = this.getConnection();
		// The server sets the segment's direction first, then passes each vehicle reference in the
		// consist to updateBlockDirection; other wagon entries are skipped.
		if (remote != null) {
			// we are a client
			final StateBroadcaster sender = remote.getDispatcher();
			sender.sendAttribute(getController(), control.getName(),
				MessageSubtype.SET_DIRECTION, direction);
		} else {
			// we are a server
			this.applyDirection(control, direction);
			final TrainConsist consist = control.getConsist();
			for (WagonInfo info : consist.getElements()) {
				if (info instanceof VehicleRef) {
					this.updateBlockDirection((VehicleRef)info, direction);
				}
			}
		}
	}

	@Override
	public final void setRouteMessage(Segment train, RouteMessage message) {
		train.tryRoute(message);
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRouteInfo(getController(), train.getName(), message);
		}
	}

	@Override
	public final void setStart(Segment train, boolean value) {
		// A client sends value with START; the server passes the train, the primary element of its
		// chain and value to startRoute.
		final ClientConnection remote = this.getConnection();
		// check if it is possible to call remote server
		if (remote != null) {
			// we are a client
			final StateBroadcaster sender = remote.getDispatcher();
			sender.sendAttribute(getController(), train.getName(),
				MessageSubtype.START, value);
		} else {
			// we are a server
			routeManager.startRoute(train,
				train.getChain().getPrimary(), 
				value);
		}
	}


	@Override
	public final ImmutableList2 filter(final Collection items) {
		List<Segment> duplicates = null;
		final ImmutableList2<Segment> deleted;
		synchronized (this) {
			final ImmutableList2<Segment> oldList = this.getAll();
			this.clearAll();
			for (Segment item : (Collection<Segment>)items) {
				final boolean added = this.addIfAbsent(item);
				if (added) {
					item.setOwner(this);
				} else {
					if (duplicates == null) {
						duplicates = ListFactory.newList();
					}
					duplicates.add(item);
				}
			}
			deleted = ImmutableList2.copyOf(this.filterNew(oldList));
		}
		if (duplicates != null) {
			this.disposeAll(duplicates);
		}
		this.disposeAll(deleted);
		this.notifyTrainsChanged();
		// Each dropped train reaches the route manager only after listeners were told the
		// collection changed.
		if (!deleted.isEmpty()) {
			for (Segment item : deleted) {
				this.routeManager.updateTrain(item);
			}
		}
		return ImmutableList2.copyOf(duplicates);
	}

	@Override
	public final void finishTrain(Segment control) {
		// check if it is possible to call remote server
		final ClientConnection remote = this.getConnection();
		if (remote != null) {
			final StateBroadcaster sender = remote.getDispatcher();
			sender.sendEvent(getController(), control.getName(), MessageSubtype.FINISH);
		} else {
			this.routeManager.finishRoute(control);
		}
	}
	
	@Override
	public final void clear() {
		// The snapshot taken before clearAll lets the trains be disposed; the route manager then
		// re-checks everything at once with updateAll.
		final ImmutableList2<Segment> list = this.getAll();
		this.clearAll();
		this.disposeAll(list);
		this.notifyTrainsChanged();
		this.routeManager.updateAll();
	}

	/**
	 * Releases allocated resources.
	 */
	@Override
	public final void close() {
		// Order is detach, shutdown, then the superclass close.
		this.routeManager.detach(this);
		this.routeManager.shutdown();
		super.close();
	}

	public final String baseName(String name) {
		// Cuts the name at its last '~' and asks uniqueName for a free name from that base with
		// '~' as separator; for example 'IC 12~3' gives the base 'IC 12', and a name without '~'
		// is used whole.
		final int index = name.lastIndexOf("~");
		if (index < 0) {
			return this.uniqueName(name, "~");
		}
		return this.uniqueName(name.substring(0, index), "~");
	}

	@Override
	public final void stopTrain(Segment control) {
		// check if it is possible to call remote server
		final ClientConnection remote = this.getConnection();
		if (remote != null) {
			// we are a client
			final StateBroadcaster sender = remote.getDispatcher();
			sender.sendEvent(getController(), control.getName(), 
				MessageSubtype.STOP);
		} else {
			// we are a server
			this.routeManager.stopRoute(control);
		}
	}
	
	/**
	 * Notifies listeners about a step change.
	 * @param control an item instance.
	 */
	@SuppressWarnings("unchecked")
	protected final void notifyTrainStep(Segment control) {
		ImmutableSet<SegmentListener> list = this.getListeners();
		for (SegmentListener item : list) {
			item.onTrainStep(this, control);
		}
	}

	@Override
	public boolean remove(Segment source) {
		return this.removeTrain(source);
	}
	
	/**
	 * Processes train route state change.
	 * @param control an item instance.
	 */
	@SuppressWarnings("unchecked")
	protected final void notifyRouteStateChanged(Segment control) {
		ImmutableSet<SegmentListener> list = this.getListeners();
		for (SegmentListener item : list) {
			item.onRouteStateChanged(this, control);
		}
	}

	@Override
	public boolean canAdd(Segment message) {
		return this.addSegment(message);
	}
	
	@Override
	public final void setRoutesEnabled(boolean value) {
		this.routeManager.setEnabled(value);
	}
	
	/**
	 * Processes item which is added to collection.
	 * @param train an item instance.
	 */
	@SuppressWarnings("unchecked")
	protected final void notifyTrainAdded(Segment train) {
		// process item listeners
		ImmutableSet<SegmentListener> list = this.getListeners();
		for (SegmentListener item : list) {
			item.onTrainAdded(this, train);
		}
		logger.finer("Train added.");
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAdd(getController(), train);
		}
	}
	
	/**
	 * Processes item removed from collection.
	 * @param train an item instance.
	 */
	@SuppressWarnings("unchecked")
	protected final void notifyTrainRemoved(Segment train) {
		// process item listeners
		ImmutableSet<SegmentListener> list = this.getListeners();
		for (SegmentListener item : list) {
			item.onTrainRemoved(this, train);
		}
		logger.finer("Train removed.");
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRemove(getController(), train);
		}
	}

	/**
	 * Removes specified item from this collection.
	 * @param train an item instance.
	 * @return <code>true</code> if the item has been removed.
	 */
	public final boolean removeTrain(Segment train) {
		// Removal is by name; the removed instance is disposed, listeners get the passed train,
		// and the route manager gets the removed one. Returns true only when the removed instance
		// is the very object passed.
		Segment deleted;
		synchronized (this) {
			deleted = this.removeByName(train.getName());
		}
		if (deleted != null) {
			deleted.dispose();
			this.notifyTrainRemoved(train);
			this.routeManager.updateTrain(deleted);
		}
		return deleted == train;
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.TRAIN;
	}
	
	/**
	 * Notifies listeners that item collection has been changed.
	 */
	@SuppressWarnings("unchecked")
	protected final void notifyTrainsChanged() {
		// Clients get the whole collection through sendSet rather than a list of changes.
		ImmutableSet<SegmentListener> list = this.getListeners();
		for (SegmentListener listener: list) {
			listener.onTrainsChanged(this);
		}
		logger.finer("Trains changed.");
		InfoServer server = this.getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendSet(getController(), this);
		}
	}
}
