/*
 * Keeps the registry of locomotives, groups them into per-interface slot collections, and turns
 * speed, step, direction and function commands into updates. Most command methods share one
 * pattern: if a client connection exists, the request goes to its dispatcher. Otherwise a vehicle
 * action is tried through LocUtil.tryExecute, and if that returns false the change is applied to
 * the locomotive here. Each local change is then sent to info-server clients, if there are any.
 * Adding, removing and resetting run under this instance's lock and notify the LaneListeners.
 */
package accessory;

import app.adapter.MessageCategory;
import app.adapter.MessageSubtype;
import app.control.ControlInterface;
import app.control.InterfaceSlot;
import app.railway.control.Address;
import app.railway.control.Attribute2;
import app.railway.control.TrackPosition;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlType;
import app.railway.control.Direction;
import app.railway.control.EventDispatcher;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.NamedProperty;
import app.railway.control.Position;
import app.railway.control.Segment;
import app.railway.control.Session;
import app.railway.control.SpeedSource;
import app.station.listeners.LaneListener;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.vehicle.action.DeselectVehicle;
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
 * This class keeps track of locomotive definitions.
 *
 */
public abstract class LocomotiveManager extends AbstractItemCollection<Locomotive2, LocomotiveProperty, LaneListener>
		implements CarUpdateListener {
	/**
	 * Holds the per-interface CarCollections that getBlocks, getBlock, getLocomotiveSlots,
	 * attachTo and attachLayout read or change; it is built in the constructor for
	 * ControlType.VEHICLES, with this manager passed as both of its collaborators.
	 */
	private final ItemAddressControlManager<Locomotive2, CarCollection<Locomotive2>> locomotives;

	private static final Logger logger = Logger
			.getLogger(LocomotiveManager.class.getName());

	/**
	 * When tryExecute returns false, setSpeed writes the step to the locomotive and broadcasts
	 * STEP_CHANGED instead.
	 */
	private void queueStepChange(Locomotive2 locomotive,
			                           int step) {
		if (!LocUtil.tryExecute(new SetSpeedStep(locomotive, step))) {
			setSpeed(locomotive, step);
		}
	}

	/**
	 * The fallback, setStatusAt, applies both the function index and the direction locally and
	 * broadcasts them as decoder data.
	 */
	private void queueFunctionSetting(Locomotive2 locomotive,
		int function,
		Direction direction) {
		if(!LocUtil.tryExecute(new SetDecoderStep(locomotive,function,direction))){
			setStatusAt(locomotive, function, direction);

		}
	}

	/**
	 * Only a locomotive that addIfAbsent reports as newly added gets this manager as owner and is
	 * attached to its slot collection, if one exists; a duplicate returns false, which
	 * registerLocomotive and filter treat as a rejection.
	 */
	private synchronized boolean addLocomotive(Locomotive2 locomotive) {
		boolean result = addIfAbsent(locomotive);
		if (result) {
			locomotive.setOwner(this);
			ItemAddressControl slots = getLocomotiveSlots(locomotive);
			if (slots != null)
				slots.attach(locomotive);
		}
		return result;
	}

	/**
	 * Acts only in local mode (no client connection) and only for a locomotive that is on: a
	 * DeselectVehicle task is queued on its display interface, provided that interface handles
	 * vehicles.
	 */
	private final void sendInitialState(Locomotive2 locomotive) {
		if (locomotive.isOn() && getConnection() == null) {
			ControlInterface session = LocUtil.getDisplayFor(locomotive);
			if (session != null
					&& session.getResponseHandler().hasControlType(ControlType.VEHICLES)) {
				session.addTask(new DeselectVehicle(locomotive));
			}
		}
	}

	public LocomotiveManager(TaskHost taskHost) {
		super(taskHost, 128);
		locomotives = new MaxFunctionCountHandler(this,
				ControlType.VEHICLES, this);
	}

	/**
	 * Also the local fallback of setTarget; FUNCTIONS_CHANGED carries the same bit vector that was
	 * stored.
	 */
	public final void setPermission(Locomotive2 locomotive,
		BitVector functions) {
		locomotive.setPermission(functions);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(),
				locomotive.getName(), MessageSubtype.FUNCTIONS_CHANGED, functions);
		}
	}

	@Override
	public final ImmutableList2<CarCollection<Locomotive2>> getBlocks() {
		return locomotives.getItems();
	}

	@Override
	public final CarCollection<Locomotive2> getBlock(
			ControlInterface session) {
		return locomotives.getByInterface(session);
	}

	/**
	 * Listeners and info-server clients are told first. Then, for a positive minBlock only, each
	 * locomotive queued at minBlock in every slot collection gets maxBlock and count through
	 * isSpeedAllowed; zero or a negative minBlock skips this step.
	 */
	@Override
	public final void onAddressEvent(ControlInterface session, int minBlock,
		int maxBlock, int count) {
		for (LaneListener l : getListeners()) {
			l.onDataReceived(session, minBlock, maxBlock, count);
		}
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendConfigured(getController(), session,
					minBlock, maxBlock, count);
		}

		if (minBlock > 0) {
			Iterator<CarCollection<Locomotive2>> i = getBlocks().iterator();
			while (i.hasNext()) {
				CarCollection<Locomotive2> entry = i.next();
				for (Locomotive2 locomotive : entry.getQueue(minBlock)) {
					locomotive.isSpeedAllowed(maxBlock, count);
				}
			}
		}
	}

	public final void attachTo(InterfaceSlot slot,
			Locomotive2 locomotive) {
		locomotives.moveItem(slot, locomotive);
	}

	public final void attachLayout(Address address, Locomotive2 locomotive) {
		// Passes the new address together with the locomotive's current assignment to the slot
		// handler.
		locomotives.updateAddresses(address, locomotive.getAssignment(), locomotive);
	}

	/**
	 * Does not add the locomotive to the registry; it only releases it through releaseLocomotive.
	 */
	@Override
	public void attach(Locomotive2 locomotive) {
		releaseLocomotive(locomotive);
	}

	/**
	 * With a connection the locomotive is sent as a Session; locally its train is fetched or
	 * created in the routes' layout state.
	 */
	@Override
	public final void onCarUpdated(Locomotive2 locomotive) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendSetTrain(getController(), (Session) locomotive);
		} else {
			LocUtil.getOrCreateTrain(locomotive, getRoutes()
				.getLayoutState());
		}
	}

	@Override
	public final void onCarDistance(Locomotive2 locomotive,
			double distance, long time) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher()
				.sendTotal(locomotive, distance, time);
		} else {
			// Local moves are never marked temporary here.
			moveVehicle(locomotive, distance, time, false);
		}
	}

	public final void moveVehicle(Locomotive2 locomotive,
			double distance, long timestamp,
			boolean temp) {
		// Location data is broadcast only when moveTo reports true.
		if (locomotive.moveTo(distance, timestamp, temp)) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager()
					.sendLocationData(locomotive, locomotive.getCargo());
			}
		}
	}

	public final void setSpeedOf(Locomotive2 locomotive,
			float speed) {
		// NaN stands in the minimum-speed slot, so only the desired speed is given.
		applySpeedRange(locomotive, speed, Float.NaN);
	}

	@Override
	public  final void onCarSpeed(Locomotive2 locomotive,
		float desiredSpeed, float minSpeed) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendAttribute(getController(),
				locomotive.getName(), MessageSubtype.SET_DESIRED_SPEED,
				desiredSpeed);
		} else {
			applySpeedRange(locomotive, desiredSpeed, minSpeed);
		}
	}

	public final void setSpeed(Locomotive2 locomotive, int step) {
		locomotive.isFlagSet(step);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(),
					locomotive.getName(), MessageSubtype.STEP_CHANGED, step);
		}
	}

	/**
	 * Decoder data is broadcast only when isSpeedAllowed returns true for this key and value.
	 */
	public final void setPosition(Locomotive2 locomotive,
			int key, int value) {
		if (locomotive.isSpeedAllowed(key, value)) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendDecoderInterface(locomotive, key, value);
			}
		}
	}

	public final void setPlacement(Locomotive2 item,
		int functionIndex, Direction direction) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendVehicleData(item,
				functionIndex, direction);
		} else {
			queueFunctionSetting(item, functionIndex, direction);
		}
	}

	public final void setFlag(Locomotive2 item,
		int functionIndex, boolean value) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendIntBool(getController(),
					item.getName(), MessageSubtype.SET_FUNCTION, functionIndex,
					value);
		} else if (!LocUtil.tryExecute(new SetFunctionEnabled(item,
				functionIndex, value))) {
			setFlagAt(item, functionIndex, value);
		}
	}

	/**
	 * In local mode the task goes straight to the given session, with no tryExecute fallback, so
	 * session must be non-null there.
	 */
	public final void attachTrainInfo(Locomotive2 locomotive,
			ControlInterface session, TrackPosition register,
			ConfigurationCommand command) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendConfiguration(getController(),
					locomotive.getName(), session, register, command);
		} else {
			session.addTask(new SetVehicleRegisterValue(locomotive,
					register, command));
		}
	}

	public final void setStatus(Locomotive2 locomotive, Direction direction) {
		locomotive.addStatus(direction);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(),
					locomotive.getName(), MessageSubtype.DIRECTION_CHANGED,
					direction);
		}
	}

	public final void loadCargo(Locomotive2 locomotive, Position position) {
		if (locomotive.tryLoad(position)) {
			InfoServer server = getInfoServer();
			if (server != null && server.hasClients()) {
				server.getClientManager().sendLocationData(locomotive, position);
			}
		}
	}

	protected final void onPropertyChanged(Locomotive2 locomotive,
			LocomotiveProperty key, Object value) {
		// Listener notification is handed to EventDispatcher.execute instead of running inline;
		// only the ACTIVE key also triggers sendInitialState.
		EventDispatcher.execute(new StateChangeNotifier(this, getListeners(), locomotive,
				key, value));
		if (key == LocomotiveProperty.ACTIVE) {
			sendInitialState(locomotive);
		}

		logger.finer("Locomotive definition changed.");
	}

	// attach/detach: ListenableRegistry's own (attach adds, detach removes).

	@Override
	public void release() {
		super.release();
		locomotives.addListener();
	}

	/**
	 * Stores both speeds, but the broadcast carries only the desired speed.
	 */
	public final void applySpeedRange(Locomotive2 locomotive,
										   		float desiredSpeed, float minSpeed) {
		locomotive.setSpeedRange(desiredSpeed, minSpeed);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAttribute(getController(),
					locomotive.getName(), MessageSubtype.DESIRED_SPEED_CHANGED,
					desiredSpeed);
		}
	}

	/**
	 * Locally, while the lead of the commanded locomotive's train (or the locomotive itself, without
	 * a train) runs at the step of its desired speed (no ramp toward it under way), the step's speed
	 * becomes the lead's desired speed, whose speed controller sends the step at once, through this
	 * method again; otherwise the commanded locomotive gets the step. In a consist of two or more,
	 * that step becomes a speed, which is turned back into each other member's own step. The
	 * commanded locomotive is skipped there, so it is not queued twice.
	 */
	public final void setIndex(Locomotive2 locomotive,
			int step) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendAttribute(getController(),
					locomotive.getName(), MessageSubtype.SET_DECODER_STEP, step);
		} else {
			// A null segment means no train, so the locomotive is its own lead.
			Segment segment = locomotive.getFunctions2();
			Locomotive2 lead = segment == null ? locomotive : LocUtil.getLoc(segment);
			float speed = SpeedMathKt.getSpeedForStep(locomotive, step);
			// If the step of the lead's current speed equals lead.getPriority() and the new speed
			// differs, the speed goes to the lead and the method returns without queueing any
			// step.
			if (SpeedMathKt.speedToStepFor(lead, lead.getSpeed()) == lead.getPriority()
					&& speed != lead.getSpeed()) {
				applySpeedRange(lead, speed, 0);
				return;
			}
			queueStepChange(locomotive, step);
			if (segment != null) {
				TrainConsist consist = segment.getConsist();
				// With one locomotive in the consist, only the commanded locomotive's step is
				// queued.
				if (consist.getLocomotiveCount() > 1) {
					float desiredSpeed = SpeedMathKt.getSpeedForStep(locomotive, step);
					Locomotive2 item = consist.getLeadLocomotive();
					if (item != locomotive) {
						queueStepChange(item,
								SpeedMathKt.speedToStepFor(item, desiredSpeed));
					}
					for (LocomotiveItem n : consist.getTrailingLocomotives()) {
						item = n.getEngine();
						if (item != locomotive) {
							queueStepChange(item,
									SpeedMathKt.speedToStepFor(item, desiredSpeed));
						}
					}
				}
			}
		}
	}

	public final void setStatusAt(Locomotive2 locomotive,
			int functionIdx, Direction direction) {
		// Local fallback of queueFunctionSetting: the index and the direction are both applied
		// before one decoder-data broadcast.
		locomotive.isFlagSet(functionIdx);
		locomotive.addStatus(direction);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendDecoderData(locomotive, functionIdx,
					direction);
		}
	}

	public final void setFlagAt(Locomotive2 locomotive,
			int index, boolean value) {
		locomotive.setFunction(index, value);
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			// The broadcast value is the bit read back from the speed profile after setFunction,
			// not the value argument.
			BitVector speedProfile = locomotive.getSpeedProfile();
			server.getClientManager().sendIntBool(
					getController(),
					locomotive.getName(),
					MessageSubtype.FUNCTION_CHANGED, index,
					speedProfile.getBit(index));
		}
	}

	public final void setDirectionOf(Locomotive2 item,
			Direction direction) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendAttribute(getController(),
					item.getName(), MessageSubtype.SET_DIRECTION, direction);
		} else {
			// Locally, a moving locomotive first gets a target speed of 0, and the direction
			// change is queued after that.
			if(item.getSpeed() > 0f) {
				item.setTargetSpeed(0f, 0f);
			}
			queueDirection(item, direction);
		}
	}

	public final void setTarget(Locomotive2 locomotive,
			BitVector functions) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendAttribute(getController(),
				locomotive.getName(), MessageSubtype.SET_FUNCTIONS, functions);
		} else if (!LocUtil.tryExecute(new SetFunction(locomotive, functions))) {
			setPermission(locomotive, functions);
		}
	}


	/**
	 * A rejected locomotive still fires onLocomotiveRemoved; canAdd delegates here, so it
	 * registers as well as checks.
	 */
	public final boolean registerLocomotive(Locomotive2 locomotive) {
		boolean result = addLocomotive(locomotive);
		if (result) {
			onLocomotiveAdded(locomotive);
		} else {
			onLocomotiveRemoved(locomotive);
		}
		return result;
	}

	/**
	 * Replaces the whole registry with the contents of c, and each element must be a Locomotive2
	 * or the cast fails. Under the lock, the registry and slot collections are emptied and every
	 * element is re-added, with rejections gathered in toDelete and the old entries compared
	 * through filterNew. Disposal and fireChanged run after the lock is released. The returned
	 * list is a copy of the rejected locomotives.
	 */
	@Override
	public final ImmutableList2 filter(Collection c) {
		ImmutableList2<Locomotive2> oldList;
		List<Locomotive2> newList;
		List<Locomotive2> toDelete = null;
		synchronized (this) {
			oldList = getAll();
			resetState(oldList);
			for (Object obj : c) {
				if (!addLocomotive((Locomotive2) obj)) {
					if (toDelete == null) {
						toDelete = ListFactory.newList();
					}
					toDelete.add((Locomotive2) obj);
				}
			}
			newList = filterNew(oldList);
		}

		if (toDelete != null) {
			disposeAll(toDelete);
		}
		disposeAll(newList);
		fireChanged();
		return  ImmutableList2.copyOf(toDelete);
	}

	/**
	 * Resets each locomotive whose target slot belongs to this exact interface; the interface is
	 * compared by identity.
	 */
	protected final void releaseSession(ControlInterface session) {
		for (Locomotive2 locomotive : getAll()) {
			InterfaceSlot slot = locomotive.getTarget();
			if (slot != null && slot.getInterface() == session) {
				locomotive.reset3();
			}
		}
	}

	/**
	 * Order: listeners, then info-server clients, then sendInitialState for a locomotive that is
	 * on.
	 */
	protected final void onLocomotiveAdded(Locomotive2 locomotive) {
		for (LaneListener l : getListeners()) {
			l.onAttached(this, locomotive);
		}
		logger.finer("Locomotive added.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendAdd(getController(), (Attribute2) locomotive);
		}

		sendInitialState(locomotive);
	}

	public final void queueDirection(Locomotive2 item,
			Direction direction) {
		if (!LocUtil.tryExecute(new SetDirection(item, direction))) {
			setStatus(item, direction);
		}
	}

	/**
	 * Empties both the registry and the slot collections.
	 */
	protected final void resetState(ImmutableList2<Locomotive2> oldList) {
		clearAll();
		locomotives.clearItems();
	}

	@Override
	public final void clear() {
		// The snapshot is taken before the reset so that the removed locomotives can still be
		// disposed.
		ImmutableList2<Locomotive2> oldList = getAll();
		resetState(oldList);
		disposeAll(oldList);
		fireChanged();
	}

	@Override
	public void close() {
		// The slot handler's listener is removed before the superclass closes.
		locomotives.removeListener();
		super.close();
	}

	protected final void onLocomotiveRemoved(Locomotive2 item) {
		for (LaneListener l : getListeners()) {
			l.onDetached(this, item);
		}
		logger.finer("Locomotive removed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendRemove(getController(), item);
		}
	}

	public final CarCollection<Locomotive2> getLocomotiveSlots(
			Locomotive2 locomotive) {
		return locomotives.getFor(locomotive);
	}

	public final void releaseLocomotive(Locomotive2 item) {
		ClientConnection connection = getConnection();
		if (connection != null) {
			connection.getDispatcher().sendEvent(getController(),
					item.getName(), MessageSubtype.RELEASE);
		} else {
			// In local mode the result of tryExecute is not used and there is no fallback.
			LocUtil.tryExecute(new ReleaseVehicle(item));
		}
	}

	@Override
	public boolean canAdd(Locomotive2 item) {
		return registerLocomotive(item);
	}

	/**
	 * Looks the locomotive up by name, so another instance with the same name is removed, disposed
	 * and reported through onLocomotiveRemoved(item). For example, if item X is passed and the
	 * registry holds Y with the same name, Y is removed and false is returned, since the result is
	 * true only when the removed object is item itself.
	 */
	public final boolean remove(Locomotive2 item) {
		Locomotive2 oldItem = null;
		boolean result;
		synchronized (this) {
			synchronized (this) {
				oldItem = removeByName(item.getName());
				if (oldItem != null) {
					ItemAddressControl slots = getLocomotiveSlots(oldItem);
					if (slots != null)
						slots.detach(oldItem);
				}
			}
			if (oldItem != null) {
				oldItem.dispose();
				onLocomotiveRemoved(item);
			}
			result = oldItem == item;
		}
		return result;
	}

	@Override
	protected final MessageCategory getController() {
		return MessageCategory.LOCOMOTIVE;
	}

	/**
	 * Listeners get onAdded with this manager, and info-server clients get the whole set.
	 */
	protected final void fireChanged() {
		for (LaneListener l : getListeners()) {
			l.onAdded(this);
		}
		logger.finer("Locomotives changed.");
		InfoServer server = getInfoServer();
		if (server != null && server.hasClients()) {
			server.getClientManager().sendSet(getController(), this);
		}
	}

	@Override
	public final void setMode(int mode) {
		for (LaneListener l : getListeners()) {
			l.onModeChanged(mode);
		}
	}
}
