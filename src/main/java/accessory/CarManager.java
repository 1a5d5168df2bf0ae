/*
 * Holds the registry of track-block cars and sorts them into per-slot CarCollection groups through
 * an address index. Each car command goes one of two ways. When getConnection() returns a client
 * connection, the request is sent to the server through its dispatcher. Otherwise it runs here,
 * often as a hardware action through SignalUtils2.tryExecute, and a false result falls back to
 * updating the car directly. Each change applied here is pushed to the InfoServer's clients under
 * MessageCategory.CAR when any exist, and several changes also notify StationListeners. Route
 * start, stop, finish, release and reset go to a RouteRegistry built from the parent's routes.
 * release() attaches the index and registry listeners, and close() detaches them before shutting
 * down.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.flow.path.RouteMessage;
import app.flow.path.RouteState;
import app.railway.control.Address;
import app.railway.control.Attribute2;
import app.railway.control.BitVector;
import app.railway.control.CarProperty;
import app.railway.control.CarType2;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlMode;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.EventDispatcher;
import app.railway.control.NamedProperty;
import app.railway.control.Position;
import app.railway.control.RouteController;
import app.railway.control.Scheduler;
import app.railway.control.SpeedSource;
import app.railway.control.Target;
import app.railway.control.TrackBlock;
import app.railway.control.TrackPosition;
import app.station.listeners.DataListener;
import app.station.listeners.StationListener;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.vehicle.action.ReleaseVehicle;
import app.vehicle.action.SetDecoderStep;
import app.vehicle.action.SetDirection;
import app.vehicle.action.SetFunction;
import app.vehicle.action.SetFunctionEnabled;
import app.vehicle.action.SetSpeedStep;
import app.vehicle.action.SetVehicleRegisterValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Manages the <code>Cars</code> known to the system.
 */
public class CarManager extends AbstractItemCollection<TrackBlock, CarProperty, StationListener> implements TrackBlockHandler, DataListener {

	/**
	 * Writes finer-level trace lines for car additions, removals, set changes and definition
	 * changes.
	 */
	private static Logger logger = Logger.getLogger(CarManager.class.getName());

	/**
	 * Slot-keyed index of car groups. register attaches a car to its group, replaceCar detaches
	 * it, and reset clears every group.
	 */
	private final ItemAddressControlManager<TrackBlock, CarCollection<TrackBlock>> carIndex;
	/**
	 * Scheduler returned by getHistory and shut down in close.
	 */
	private final Scheduler scheduler;
	/**
	 * Route registry backed by the parent's routes. It handles route start, stop, release and
	 * reset on the local path, and it holds this manager as a listener from release() until
	 * close().
	 */
	private final RouteRegistry carStore;

	/**
	 * Creates the <code>CarManager</code>.
	 * @param parent <code>TaskHost</code> this <code>CarManager</code> belongs to.
	 */
	public CarManager(TaskHost parent) {
		super(parent, 0x80);
		scheduler = ScheduledExecutor.create("Car scheduler");
		// The factory is given this manager in two of its arguments together with
		// ControlType.VEHICLES, and its result becomes the slot index.
		carIndex = new HandleFactory(this, ControlType.VEHICLES, this);
		carStore = new RouteRegistry(parent.getRoutes());
	}

	/**
	 * Registers <code>Car</code> in the system.
	 * @param car car to be registered.
	 * @return true if car is registered, false otherwise.
	 */
	private synchronized boolean register(TrackBlock car) {
		// When addIfAbsent returns false nothing else happens. filter collects such cars for
		// disposal, and addOrRemoveCar reports them as removed.
		boolean registered = addIfAbsent(car);
		if (registered) {
			// The owner is set before the car joins a group.
			car.setOwner(this);
			ItemAddressControl group = getCarGroupFor(car);
			// A car with no matching group is still registered, just without a group.
			if (group != null) {
				group.attach(car);
			}
		}
		return registered;
	}

	/*
	 * Removes all known cars and their groups.
	 */
	private void reset() {
		// Empties the base collection and the index together so groups keep no cars the manager
		// has dropped. Nothing is disposed and no one is notified here; clear and filter do that
		// afterwards.
		clearAll();
		carIndex.clearItems();
	}

	/**
	 * Returns all registered cars groups.
	 * @return <code>Immutable</code> collection of the registered address groups.
	 */
	@Override
	final public ImmutableList2<CarCollection<TrackBlock>> getBlocks() {
		return carIndex.getItems();
	}

	/**
	 * Returns all registered cars for address.
	 * @param address address of the group to be returned.
	 * @return all registered cars for address.
	 */
	@Override
	final public CarCollection<TrackBlock> getBlock(ControlInterface address) {
		return carIndex.getByInterface(address);
	}

	/**
	 * Creates <code>Car</code> instance based on specified parameters.
	 * @param name name of the new <code>Car</code>.
	 * @param address address of the new <code>Car</code>.
	 * @param details details of the new <code>Car</code>.
	 * @param multiConnectionFlag multiConnectionFlag of the new <code>Car</code>.
	 * @return new <code>Car</code> instance based on specified parameters.
	 */
	@Override
	public TrackBlock createItem(String name, String address, CarType2 details, boolean multiConnectionFlag) {
		return new Car(name, address, details, multiConnectionFlag);
	}

	/*
	 * Passes an address event to the listeners, the clients and, for a positive address,
	 * to every car registered at that address.
	 */
	@Override
	final public void onAddressEvent(ControlInterface controlInterface, int address, int value1, int value2) {
		// Listeners are told first, then clients, then the cars.
		Iterator<StationListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) {
			iterator.next().onAddressEvent(controlInterface, address, value1, value2);
		}
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendConfigured(getController(), controlInterface, address, value1, value2);
		}
		// An address of 0 or below reaches only listeners and clients. For address 3, every
		// group's queue for 3 is walked and each car there gets isSpeedAllowed(value1, value2);
		// the boolean it returns is ignored.
		if (address > 0) {
			Iterator<CarCollection<TrackBlock>> blocks = getBlocks().iterator();
			while (blocks.hasNext()) {
				Iterator<TrackBlock> cars = blocks.next().getQueue(address).iterator();
				while (cars.hasNext()) {
					cars.next().isSpeedAllowed(value1, value2);
				}
			}
		}
	}

	/*
	 * Attaches the car to the given slot.
	 */
	final public void attachTo(InterfaceSlot slot, TrackBlock car) {
		carIndex.moveItem(slot, car);
	}

	final public void attachLayout(Address carAddress, TrackBlock car) {
		// Passes the car's current assignment along with the new address so the index can move the
		// car between the two.
		carIndex.updateAddresses(carAddress, car.getAssignment(), car);
	}

	@Override
	public void onMessage(RouteController listener, RouteMessage message) {
		// The cast requires every reporting RouteController to be a TrackBlock; any other type
		// throws ClassCastException.
		setItemOptions((TrackBlock) listener, message);
	}

	@Override
	public void onStateChanged(RouteController listener, RouteState state) {
		setItemTiming((TrackBlock) listener, state);
	}

	/**
	 * Finishes the route of the <code>Car</code>, through the server connection when there is one.
	 * @param car car whose route is finished.
	 */
	@Override
	final public void setBlock(TrackBlock car) {
		ClientConnection conn = getConnection();
		// A non-null connection sends FINISH to the server and changes nothing here. Without one,
		// the route registry stops the car's route directly.
		if (conn != null) {
			conn.getDispatcher().sendEvent(getController(), car.getName(), MessageSubtype.FINISH);
		} else {
			carStore.stopRoute(car);
		}
	}

	@Override
	final public void setPosition(TrackBlock car, double distance, long timeStamp) {
		ClientConnection conn = getConnection();
		// With a connection only the total distance is sent. Otherwise moveVehicle applies it with
		// outcomeFlag false.
		if (conn != null) {
			conn.getDispatcher().sendTotal(car, distance, timeStamp);
		} else {
			moveVehicle(car, distance, timeStamp, false);
		}
	}

	final public void moveVehicle(TrackBlock car, double distance, long timeStamp, boolean outcomeFlag) {
		// Clients get location data only when moveTo returns true, so a move the car does not take
		// sends nothing.
		if (car.moveTo(distance, timeStamp, outcomeFlag)) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendLocationData(car, car.getCargo());
			}
		}
	}

	final public void setSpeedOf(TrackBlock car, float speed) {
		// Float.NaN fills the target argument. Unlike setSpeedRange, this path always applies
		// locally and never uses the server connection.
		setCarDesiredSpeed(car, speed, Float.NaN);
	}

	@Override
	final public void setSpeedRange(TrackBlock car, float speed, float targetSpeed) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			// Only speed is sent to the server; targetSpeed is used on the local path alone.
			conn.getDispatcher().sendAttribute(getController(), car.getName(), MessageSubtype.SET_DESIRED_SPEED, speed);
		} else {
			setCarDesiredSpeed(car, speed, targetSpeed);
		}
	}

	/**
	 * Releases the car's decoder (as LocomotiveManager does for locomotives).
	 */
	@Override
	final public void attach(TrackBlock car) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendEvent(getController(), car.getName(), MessageSubtype.RELEASE);
		} else {
			// The result of tryExecute is ignored, so this path has no local fallback.
			SignalUtils2.tryExecute(new ReleaseVehicle(car));
		}
	}

	final public void setSpeed(TrackBlock car, int step) {
		// The boolean from isFlagSet is discarded, so clients receive STEP_CHANGED whether or not
		// the car took the step.
		car.isFlagSet(step);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), car.getName(), MessageSubtype.STEP_CHANGED, step);
		}
	}

	final public void setPosition(TrackBlock car, int range, int limit) {
		// Unlike setSpeed, clients hear of range and limit only when isSpeedAllowed returns true.
		if (car.isSpeedAllowed(range, limit)) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendDecoderInterface(car, range, limit);
			}
		}
	}

	/**
	 * Sets the <code>Car</code>'s speed step and direction, through the server connection
	 * when there is one, else through the hardware or, failing that, locally.
	 * @param car <code>Car</code> to be configured.
	 * @param step speed step.
	 * @param direction {@link app.railway.control.Direction}
	 */
	final public void setPlacement(TrackBlock car, int step, Direction direction) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendVehicleData(car, step, direction);
		} else {
			// A false result from tryExecute falls back to setStatusAt, which applies step and
			// direction to the car and informs clients.
			if (!SignalUtils2.tryExecute(new SetDecoderStep(car, step, direction))) {
				setStatusAt(car, step, direction);
			}
		}
	}

	final public void setFlagAt(TrackBlock car, int functionNumber, boolean enabledFlag) {
		car.setFunction(functionNumber, enabledFlag);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			// Clients receive the bit for functionNumber read back from the car after setFunction,
			// not the requested enabledFlag.
			BitVector functions = car.getSpeedProfile();
			server.getClientManager().sendIntBool(getController(), car.getName(), MessageSubtype.FUNCTION_CHANGED, functionNumber, functions.getBit(functionNumber));
		}
	}

	final public void attachTrainInfo(TrackBlock car, ControlInterface interf, TrackPosition trackPosition, ConfigurationCommand configurationCommand) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendConfiguration(getController(), car.getName(), interf, trackPosition, configurationCommand);
		} else {
			// Without a connection, the register write is queued as a task on the given interface
			// instead of going through SignalUtils2.
			interf.addTask(new SetVehicleRegisterValue(car, trackPosition, configurationCommand));
		}
	}

	final public void setStatus(TrackBlock car, Direction direction) {
		// The direction is applied before clients get DIRECTION_CHANGED, and it is sent regardless
		// of what addStatus does.
		car.addStatus(direction);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), car.getName(), MessageSubtype.DIRECTION_CHANGED, direction);
		}
	}

	@Override
	final public void setMode(TrackBlock car, ControlMode controlMode) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendAttribute(getController(), car.getName(), MessageSubtype.SET_CONTROL, controlMode);
		} else {
			// The local path is setItemInfo, which sets the control mode and informs clients.
			setItemInfo(car, controlMode);
		}
	}

	final public void loadCargo(TrackBlock car, Position carPosition) {
		// Clients hear of the new position only when tryLoad returns true.
		if (car.tryLoad(carPosition)) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendLocationData(car, carPosition);
			}
		}
	}

	@Override
	final public void setMessage(TrackBlock car, RouteMessage message) {
		setItemOptions(car, message);
	}

	@Override
	final public void setRouteState(TrackBlock car, RouteState state) {
		setItemTiming(car, state);
	}

	final public void setPermission(TrackBlock car, BitVector bitFlag) {
		car.setPermission(bitFlag);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), car.getName(), MessageSubtype.FUNCTIONS_CHANGED, bitFlag);
		}
	}

	@Override
	final public void applyState(TrackBlock car, Target state) {
		// The previous signal is read before reserve changes it, so listeners can be handed the
		// old target.
		Target oland = car.getSignal();
		// Listeners are notified only when reserve succeeds, but clients receive CAR_LANE_CHANGED
		// with the requested state either way.
		if (car.reserve(state)) {
			applyLaneChange(car, oland);
		}
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendOptionalItem(MessageCategory.CAR, car.getName(), MessageSubtype.CAR_LANE_CHANGED, state);
		}

	}

	@Override
	final public void setFlag(TrackBlock car, boolean signalFlag) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendAttribute(getController(), car.getName(), MessageSubtype.START, signalFlag);
		} else {
			// The local path starts the car's primary route and forwards signalFlag unchanged.
			carStore.startRoute(car, car.getRoutes().getPrimary(), signalFlag);
		}
	}

	@Override
	final public void clearBlock(TrackBlock car) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendEvent(getController(), car.getName(), MessageSubtype.STOP);
		} else {
			// Without a connection the registry releases the car's route; with one, STOP is sent
			// instead.
			carStore.releaseRoute(car);
		}
	}

	@Override
	final public boolean changeSignal(TrackBlock car, Target oland, Target nland) {
		return moveCarLane(car, oland, nland);
	}

	@Override
	public void addListener(StationListener listener) {
		attach(listener);
	}

	@Override
	public boolean remove(TrackBlock car) {
		// Removal is delegated to replaceCar, which returns true only when the stored car was this
		// same instance.
		return replaceCar(car);
	}

	@Override
	public void removeListener(StationListener listener) {
		detach(listener);
	}

	final public void setCarDesiredSpeed(TrackBlock car, float speed, float target) {
		// The car receives both values, but clients are sent only speed.
		car.setSpeedRange(speed, target);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), car.getName(), MessageSubtype.DESIRED_SPEED_CHANGED, speed);
		}
	}

	@Override
	final public Scheduler getHistory() {
		return scheduler;
	}

	final public void setIndex(TrackBlock car, int stepCount) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendAttribute(getController(), car.getName(), MessageSubtype.SET_DECODER_STEP, stepCount);
		} else {
			// A false result from tryExecute falls back to setSpeed, which applies the step
			// locally and sends STEP_CHANGED.
			if (!SignalUtils2.tryExecute(new SetSpeedStep(car, stepCount))) {
				setSpeed(car, stepCount);
			}
		}
	}

	final public void setStatusAt(TrackBlock car, int step, Direction direction) {
		// Step and direction are both applied before a single combined decoder-data message, where
		// setSpeed and setStatus would send two separate messages.
		car.isFlagSet(step);
		car.addStatus(direction);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendDecoderData(car, step, direction);
		}
	}

	/**
	 * Switches a <code>Car</code> function on or off, through the server connection
	 * when there is one, else through the hardware or, failing that, locally.
	 * @param car <code>Car</code> to be controlled.
	 * @param functionNumber number of the function.
	 * @param enabledFlag true to switch the function on, false otherwise.
	 */
	public final void setFlag(TrackBlock car, int functionNumber, boolean enabledFlag) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendIntBool(getController(), car.getName(), MessageSubtype.SET_FUNCTION, functionNumber, enabledFlag);
		} else {
			// A false result from tryExecute falls back to setFlagAt.
			if (!SignalUtils2.tryExecute(new SetFunctionEnabled(car, functionNumber, enabledFlag))) {
				setFlagAt(car, functionNumber, enabledFlag);
			}
		}
	}

	@Override
	public void release() {
		// The base release runs first, then the index and registry listeners are attached. close()
		// removes them in the reverse order before its own super.close().
		super.release();
		carIndex.addListener();
		carStore.addListener(this);
	}


	@Override
	final public void setItemInfo(TrackBlock car, ControlMode controlMode) {
		// Clients receive CONTROL_CHANGED with the requested mode after setControlMode, whatever
		// the car did with it.
		car.setControlMode(controlMode);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), car.getName(), MessageSubtype.CONTROL_CHANGED, controlMode);
		}
	}

	final public void setDirectionOf(TrackBlock car, Direction direction) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendAttribute(getController(), car.getName(), MessageSubtype.SET_DIRECTION, direction);
		} else {
			// A false result from tryExecute falls back to setStatus.
			if (!SignalUtils2.tryExecute(new SetDirection(car, direction))) {
				setStatus(car, direction);
			}
		}
	}

	@Override
	public final void setItemOptions(TrackBlock car, RouteMessage message) {
		// The result of tryRoute is not checked. onMessage and setMessage also arrive here, so
		// every route message reaches clients.
		car.tryRoute(message);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRouteInfo(getController(), car.getName(), message);
		}
	}

	@Override
	public final void setItemTiming(TrackBlock car, RouteState state) {
		// The result of isAllowed is not checked, so ROUTE_STATE_CHANGED goes to clients whenever
		// any exist.
		car.isAllowed(state);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(), car.getName(), MessageSubtype.ROUTE_STATE_CHANGED, state);
		}
	}

	/**
	 * Configures <code>Car</code>'s function list, through the server connection
	 * when there is one, else through the hardware or, failing that, locally.
	 * @param car car to be configured.
	 * @param pd defines <code>Car</code>'s function list state.
	 */
	public final void setTarget(TrackBlock car, BitVector pd) {
		ClientConnection conn = getConnection();
		if (conn != null) {
			conn.getDispatcher().sendAttribute(getController(), car.getName(), MessageSubtype.SET_FUNCTIONS, pd);
		} else {
			// A false result from tryExecute falls back to setPermission, which stores the bits
			// and sends FUNCTIONS_CHANGED.
			if (!SignalUtils2.tryExecute(new SetFunction(car, pd))) {
				setPermission(car, pd);
			}
		}
	}

	/*
	 * Notifies all listeners about <code>Car</code> definition change.
	 */
	final protected void onPropertyChanged(TrackBlock car, CarProperty property, Object oldValue) {
		// The notification is handed to EventDispatcher as a ProcessTask over the current
		// listeners, so it may run after this method returns, while the log line is written at
		// once.
		EventDispatcher.execute(new ProcessTask(this, getListeners(), car, property, oldValue));
		logger.finer("Car definition changed.");
	}

	final protected void applyLaneChange(TrackBlock car, Target oland) {
		// Each listener receives the previous target, as read in applyState, not the new one.
		Iterator<StationListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) {
			iterator.next().onLaneChanged(this, car, oland);
		}
	}

	final public boolean moveCarLane(TrackBlock car, Target oland, Target nland) {
		// Listeners and clients hear of the move only when moveLane succeeds. The return value
		// tells the caller which happened. Callers (changeSignal from AbstractCar.reserveRange) pass
		// the new lane as oland and the expected current one as nland.
		if (car.releaseRange(oland, nland)) {
			// Following the argument order described above, listeners are given nland as the prior
			// lane and clients are sent oland.
			applyLaneChange(car, nland);
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendOptionalItem(MessageCategory.CAR, car.getName(), MessageSubtype.CAR_LANE_CHANGED, oland);
			}
			return true;
		}
		return false;
	}

	@Override
	final public ImmutableList2 filter(Collection cars) {
		synchronized (this) {
			List<TrackBlock> instances = null;
			List<TrackBlock> bcars = null;
			synchronized (this) {
				ImmutableList2<TrackBlock> ncars = getAll();
				// Every car held before this call must be registered again to stay. Input cars
				// that register rejects after the reset are gathered in instances.
				reset();
				for (Object car : cars) {
					if (!register((TrackBlock) car)) {
						if (instances == null) {
							instances = ListFactory.newList();
						}
						instances.add((TrackBlock) car);
					}
				}
				// bcars is computed by filterNew from the snapshot taken before reset.
				bcars = filterNew(ncars);
			}
			// Disposal and notifications run after the inner block. The returned list holds the
			// rejected input cars.
			if (instances != null) {
				disposeAll(instances);
			}
			disposeAll(bcars);
			notifyCarsChanged();
			return ImmutableList2.copyOf(instances);
		}
	}

	final public boolean addOrRemoveCar(TrackBlock car) {
		// A true result sends added notifications and a false one sends removed notifications for
		// the given car. canAdd returns this same boolean.
		boolean added = register(car);
		if (added) {
			notifyCarAdded(car);
		} else {
			notifyCarRemoved(car);
		}
		return added;
	}

	@Override
	final public void clear() {
		// The snapshot is taken before reset so those cars can still be disposed once the
		// collection and index are empty. Routes are stopped last, after listeners and clients
		// have seen the change.
		ImmutableList2<TrackBlock> currentCars = getAll();
		reset();
		disposeAll(currentCars);
		notifyCarsChanged();
		carStore.stopAllRoutes();
	}

	@Override
	final public void close() {
		// Shutdown order: detach from the registry, then shut it down, then detach the index, stop
		// the scheduler, and finally run the base close.
		carStore.removeListener(this);
		carStore.shutdown();
		carIndex.removeListener();
		scheduler.shutdown();
		super.close();
	}

	final protected void notifyCarAdded(TrackBlock car) {
		// Listeners are notified before the log line and before clients get sendAdd.
		Iterator<StationListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) {
			iterator.next().onCarAdded(this, car);
		}
		logger.finer("Car added.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAdd(getController(), car);
		}
	}

	final protected void notifyCarRemoved(TrackBlock car) {
		Iterator<StationListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) {
			iterator.next().onCarRemoved(this, car);
		}
		logger.finer("Car removed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRemove(getController(), car);
		}
	}

	public final boolean replaceCar(TrackBlock car) {
		synchronized (this) {
			TrackBlock ecar;
			synchronized (this) {
				// The lookup is by name, so a different instance with the same name is the one
				// removed, detached and disposed.
				ecar = removeByName(car.getName());
				if (ecar != null) {
					ItemAddressControl group = getCarGroupFor(ecar);
					if (group != null) {
						group.detach(ecar);
					}
				}
			}
			boolean replaced = false;
			// Disposal, notification and route reset happen only when a stored car was found.
			// replaced compares identity, not equals. For example, passing a new object named like
			// a held car disposes the held car and returns false.
			if (ecar != null) {
				ecar.dispose();
				notifyCarRemoved(car);
				carStore.resetRoute(ecar);
				replaced = ecar == car;
			}
			return replaced;
		}
	}

	/**
	 * Returns the message category of cars.
	 * @return the message category of cars.
	 */
	@Override
	final protected MessageCategory getController() {
		return MessageCategory.CAR;
	}

	final protected void notifyCarsChanged() {
		// sendSet is given the whole manager, so clients receive the full current set rather than
		// a single change.
		Iterator<StationListener> iterator = getListeners().iterator();
		while (iterator.hasNext()) {
			iterator.next().onCarsChanged(this);
		}
		logger.finer("Cars changed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendSet(getController(), this);
		}
	}

	final public CarCollection<TrackBlock> getCarGroupFor(TrackBlock car) {
		// Returns null when no group matches; register and replaceCar both check for that.
		return carIndex.getFor(car);
	}

	@Override
	public boolean canAdd(TrackBlock car) {
		return addOrRemoveCar(car);
	}

	@Override
	final public void setEnabled(boolean block) {
		// Only the route registry is switched; the car collection and index are not touched.
		carStore.setEnabled(block);
	}
}
