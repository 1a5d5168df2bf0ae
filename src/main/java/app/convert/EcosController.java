/*
 * Drives the ECoS station through ReplyDispatcher: each command goes out via request and blocks
 * for its reply, while EVENT messages reach handleMessage. The start sequence views the station,
 * reads the locomotive list into objectIds, creates missing vehicles and then views each S88
 * module. afterStart attaches the layout listeners, and initializeDevices detaches them and closes
 * the link. Listener callbacks either rename objects at once or queue a deduplicated resync
 * through refresh and RefreshRunner. Speed and function writes first take control of the vehicle's
 * object.
 */
package app.convert;

import app.attrs.Attribute;
import app.attrs.AttributeList;
import app.control.AbstractDecoderController;
import app.control.LocSpeedInfo;
import app.control.MessageType;
import app.control.Outcome;
import app.control.PowerState;
import app.control.ProtocolDevicePair;
import app.control.StreamPair;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.CarProperty;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.LayoutProperty;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackBlock;
import app.railway.control.Wagon;
import app.railway.control.WagonProperty;
import app.util.Values;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session of an ESU ECoS (and the Central Stations speaking its protocol) over the text protocol:
 * commands "name(id,arg[...])" are answered by a REPLY ending in "END code (text)", changes of
 * viewed objects arrive as EVENTs. Object 1 is the station (power), 10 the locomotive list, 11 the
 * accessories (switched by address, e.g. switch[DCC12g]), 26 the feedback list and 100 up the S88
 * modules. Locomotives, wagons and cars of this interface are found on the station by their
 * address and created there when missing; the layout listeners keep names and addresses in step.
 */
public final class EcosController extends AbstractDecoderController<ProtocolDevicePair> {

	private static final Logger logger = Logger.getLogger(EcosController.class.getName());

	/**
	 * Fixed station object ids; S88 module n, counting from 0, is object FIRST_MODULE + n.
	 */
	private static final int STATION = 1;
	private static final int LOCOS = 10;
	private static final int ACCESSORIES = 11;
	private static final int FEEDBACKS = 26;
	private static final int FIRST_MODULE = 100;

	private final ReplyDispatcher link;
	private final StationBase settings;
	/** Station object id of each vehicle address; filled from the locomotive list. */
	private final Map<Integer, Integer> objectIds = new ConcurrentHashMap<>();
	/** Objects this session has taken control of. */
	private final Set<Integer> controlled = ConcurrentHashMap.newKeySet();
	/** Refresh tasks already waiting to run. */
	private final Set<Runnable> pending = ConcurrentHashMap.newKeySet();
	private final DeviceListener locoListener = new DeviceListener(this);
	private final DecoderListener wagonListener = new DecoderListener(this);
	private final FunctionListener carListener = new FunctionListener(this);
	private final SwitchListener accessoryListener = new SwitchListener(this);
	/**
	 * Number of S88 modules, written by initFeedbacks and read by handleMessage, which may run on
	 * another thread; it stays 0 until then, so no module event is taken before.
	 */
	private volatile int moduleCount;

	public EcosController(StreamPair streams, StationBase settings) {
		super(settings, 10239, 2048);
		this.settings = settings;
		settings.clear();
		this.link = new ReplyDispatcher(this, streams, settings);
	}

	// ---------------------------------------------------------------- protocol

	/** Sends the command and returns its reply, or null when the station answered an error. */
	private EsuReply request(String name, int id, Command... args) {
		// Blocks until the dispatcher returns the answer; a reply whose END carries an error is
		// logged at WARNING and turned into null, so callers only test for null.
		EsuMessage answer = link.sendAndAwait(EsuMessage.fromCommand(EsuCommand.ofList(name, id, Arrays.asList(args))));
		EsuReply reply = answer.getReply();
		if (reply.getEnd().isError()) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning(reply.getText() + ": " + reply.getEnd().getMessage());
			}
			return null;
		}
		return reply;
	}

	private boolean set(int id, Command... args) {
		// True when the station answered without error; the content of the reply is dropped.
		return request("set", id, args) != null;
	}

	/** Reads the locomotive list: address of every object. */
	private void readObjects() {
		EsuReply reply = request("queryObjects", LOCOS, Command.of("addr"));
		if (reply == null) {
			return;
		}
		// The map is cleared only after a successful reply, so a failed query keeps the old
		// entries; lines with no or non-positive address are skipped, and of two lines with the
		// same address the later one wins.
		objectIds.clear();
		for (AttributeList line : reply) {
			int address = Values.parseInt(line.valueOf("addr"), 0);
			if (address > 0) {
				objectIds.put(address, line.getCode());
			}
		}
	}

	/** The station object of the vehicle, created in the locomotive list when missing. */
	private int objectOf(Locomotive vehicle, int address) {
		// A cached id avoids a second create; otherwise the vehicle is appended to list 10 with
		// its decoder protocol and shortened name, and the first positive id in the reply is
		// cached. Returns -1 on an error or when the reply holds no id.
		Integer id = objectIds.get(address);
		if (id != null) {
			return id;
		}
		EsuReply reply = request("create", LOCOS, Command.of("addr", address),
				Command.of("protocol", Converters.getDecoderName(vehicle.getController())),
				Command.ofQuoted("name", Converters.shortenName(vehicle.getName())), Command.of("append"));
		if (reply == null) {
			return -1;
		}
		for (AttributeList line : reply) {
			int created = Values.parseInt(line.valueOf("id"), -1);
			if (created > 0) {
				objectIds.put(address, created);
				return created;
			}
		}
		return -1;
	}

	/** The object of the vehicle, taken under control of this session. */
	private int controlledObject(Locomotive vehicle, int address) {
		int id = objectOf(vehicle, address);
		// Control is requested with force once per object; a failed request leaves it unmarked so
		// the next call asks again, while the id is returned either way.
		if (id > 0 && !controlled.contains(id) && request("request", id, Command.of("control"), Command.of("force")) != null) {
			controlled.add(id);
		}
		return id;
	}

	/**
	 * An S88 module's inputs as the station writes them, in hex ("state[0x4]").
	 */
	private static int parseState(String state) {
		// For example "0x4" reads as hex 4 and "12" as decimal 12.
		return state != null && state.startsWith("0x") ? Values.parseHexInt(state.substring(2), 0) : Values.parseInt(state, 0);
	}

	private int addressOfObject(int id) {
		// Linear reverse lookup over objectIds; -1 when the object belongs to no known vehicle.
		for (Map.Entry<Integer, Integer> entry : objectIds.entrySet()) {
			if (entry.getValue() == id) {
				return entry.getKey();
			}
		}
		return -1;
	}

	/**
	 * Events of viewed objects (the station's power, S88 modules, locomotives changed by others)
	 * and replies nobody waited for.
	 */
	void handleMessage(EsuMessage message) {
		EsuReply reply = message.getReply();
		// Answers to commands come back through sendAndAwait; only EVENT messages are applied
		// here.
		if (reply == null || reply.getType() != MessageType.EVENT) {
			return;
		}
		for (AttributeList line : reply) {
			int id = line.getCode();
			if (id == STATION) {
				String status = line.valueOf("status");
				if ("GO".equals(status)) {
					dispatch(PowerState.GO);
				} else if ("STOP".equals(status)) {
					dispatch(PowerState.STOP);
				}
			} else if (id >= FIRST_MODULE && id < FIRST_MODULE + moduleCount) {
				String state = line.valueOf("state");
				if (state != null) {
					setFunctionValue(id - FIRST_MODULE + 1 + settings.getBaseModule(), parseState(state));
				}
			} else {
				applyVehicleEvent(id, line);
			}
		}
	}

	private void applyVehicleEvent(int id, AttributeList line) {
		int address = addressOfObject(id);
		if (address <= 0) {
			return;
		}
		for (Attribute attribute : line) {
			String name = attribute.getName();
			// Each attribute is applied to every vehicle at the address. Direction "0" is forward
			// and anything else backward, as setSpeedStep writes it; func needs exactly two
			// numbers, the function and its state.
			for (Locomotive vehicle : getVehiclesAt(address)) {
				if ("speedstep".equals(name)) {
					updateItem(vehicle, Values.parseInt(attribute.getValue(), 0));
				} else if ("dir".equals(name)) {
					updateItemMode(vehicle, "0".equals(attribute.getValue()) ? Direction.FORWARD : Direction.BACKWARD);
				} else if ("func".equals(name)) {
					int[] func = Converters.parseIntList(attribute.getValue());
					if (func.length == 2) {
						setItemFlag(vehicle, func[0], func[1] != 0);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- session

	@Override
	protected void initializeDevices() {
		// Undoes afterStart: every listener is detached before the link is closed.
		getLocStore().detach(locoListener);
		getWagonStore().remove(wagonListener);
		getTrackItemStore().removeListener(carListener);
		getControllers().unregister(accessoryListener);
		link.closeOnce();
	}

	@Override
	protected void initLocomotives() throws IOException {
		// Old input is flushed first; viewing the station makes its power changes arrive as
		// events, and the list is read before syncing so existing objects are reused rather than
		// created again.
		link.flushInput();
		request("request", STATION, Command.of("view"));
		readObjects();
		syncVehicles(getOwnLocs());
		syncVehicles(getOwnWagons());
		if (settings.getReadCars()) {
			syncVehicles(getOwnTrackItems());
		}
	}

	@Override
	protected void initFeedbacks() {
		// The module count is the largest size in the reply, 0 when the query fails, and it is
		// stored before the modules are viewed so their events are accepted.
		EsuReply reply = request("get", FEEDBACKS, Command.of("size"));
		int count = 0;
		if (reply != null) {
			for (AttributeList line : reply) {
				count = Math.max(count, Values.parseInt(line.valueOf("size"), 0));
			}
		}
		moduleCount = count;
		for (int i = 0; i < count; i++) {
			int id = FIRST_MODULE + i;
			request("request", id, Command.of("view"));
			EsuReply state = request("get", id, Command.of("state"));
			if (state != null) {
				for (AttributeList line : state) {
					// Module i becomes value i + 1 + base module, the same mapping handleMessage
					// uses.
					setFunctionValue(i + 1 + settings.getBaseModule(), parseState(line.valueOf("state")));
				}
			}
		}
	}

	@Override
	protected void afterStart() {
		// Listeners are attached only after the start steps have synced the station.
		getLocStore().attach(locoListener);
		getWagonStore().add(wagonListener);
		getTrackItemStore().addListener(carListener);
		getControllers().register(accessoryListener);
	}

	@Override
	public void flush() {
		// The power state is dispatched only when the station accepted the command; changes made
		// on the station arrive as events instead.
		if (set(STATION, Command.of("go"))) {
			dispatch(PowerState.GO);
		}
	}

	@Override
	public void stop() {
		if (set(STATION, Command.of("stop"))) {
			dispatch(PowerState.STOP);
		}
	}

	@Override
	protected boolean setSpeedStep(LocSpeedInfo info, int step) {
		// The message of the info is the vehicle and its index the address. A stop sends step 0,
		// negative steps are clamped to 0, and dir is 0 for forward and 1 for backward.
		int id = controlledObject(info.getMessage(), info.getIndex());
		if (id < 0) {
			return false;
		}
		return set(id, Command.of("speedstep", info.isStop() ? 0 : Math.max(0, step)), Command.of("dir", info.isForward() ? 0 : 1));
	}

	@Override
	protected boolean setFunctionGroup(Locomotive loc, int address, BitVector functions, int start) {
		int id = controlledObject(loc, address);
		if (id < 0) {
			return false;
		}
		BitVector current = loc.getSpeedProfile();
		// Covers at most eight functions from start, bounded by the count resolveCount gives; for
		// example start 8 with 13 functions writes functions 8 to 12.
		int end = Math.min(start + 8, resolveCount(loc.getController()));
		boolean changed = false;
		for (int fn = start; fn < end; fn++) {
			boolean on = functions.getBit(fn);
			// Only bits that differ from getSpeedProfile are written, one set per function; the
			// result is true when at least one write was accepted and false when nothing differed.
			if (on != current.getBit(fn)) {
				changed |= set(id, Command.of("func", fn, on));
			}
		}
		return changed;
	}

	@Override
	public void sendMessageWithHandler(Locomotive loc, BitVector functions) throws IOException {
		writeFunctionGroups(loc, functions);
	}

	@Override
	protected ProtocolDevicePair createAccessoryState(Address2 address, int state, Controller controller) {
		return new ProtocolDevicePair(getProtocolFor(controller), address);
	}

	/**
	 * Switches by address ("switch[DCC12g]"); the station times the output itself, so only the
	 * switching write is sent.
	 */
	@Override
	protected Outcome writeAccessory(ProtocolDevicePair pair, boolean active) {
		Address2 address = pair.getDevice();
		if (address.getNumber() <= 0) {
			return Outcome.FAILED;
		}
		// A release needs no write and succeeds at once; an address number of 0 or less has
		// already failed before that.
		if (!active) {
			return Outcome.SUCCEEDED;
		}
		String name = Converters.buildAddressName(address, pair.getProtocol(), null);
		return set(ACCESSORIES, Command.of("switch", name)) ? Outcome.SUCCEEDED : Outcome.FAILED;
	}

	// ---------------------------------------------------------------- keeping the station in step

	/** Runs the task later once, however often it is asked for until then. */
	void refresh(Runnable task) {
		// Set membership drops a repeated request while one is still waiting; the listeners
		// themselves serve as the task keys.
		if (pending.add(task)) {
			runOnUi(new RefreshRunner(this, task));
		}
	}

	void refreshDone(Runnable task) {
		// The mark is removed before running, so a change that arrives during the run schedules a
		// new refresh.
		pending.remove(task);
		task.run();
	}

	private void syncVehicles(Collection<? extends Locomotive> vehicles) {
		for (Locomotive vehicle : vehicles) {
			Address address = vehicle.getAssignment();
			if (address != null) {
				objectOf(vehicle, address.getValue());
			}
		}
	}

	private void syncQuietly(Collection<? extends Locomotive> vehicles) {
		try {
			readObjects();
			syncVehicles(vehicles);
		} catch (RuntimeException e) {
			logger.warning("Could not update the station: " + e);
		}
	}

	void syncLocsQuietly() {
		syncQuietly(getOwnLocs());
	}

	void syncWagonsQuietly() {
		syncQuietly(getOwnWagons());
	}

	void syncCarsQuietly() {
		if (settings.getReadCars()) {
			syncQuietly(getOwnTrackItems());
		}
	}

	/** Accessories are switched by address: the station keeps no object of them to update. */
	void syncAccessoriesQuietly() {
		logger.fine("Accessories are switched by address");
	}

	void syncWagon(Wagon wagon) {
		Address address = wagon.getAssignment();
		if (address != null) {
			objectOf(wagon, address.getValue());
		}
	}

	private void rename(Locomotive vehicle, String name) {
		Address address = vehicle.getAssignment();
		// Only vehicles whose object is already known are renamed; none is created here, and a
		// refused write is ignored.
		Integer id = address != null ? objectIds.get(address.getValue()) : null;
		if (id != null) {
			set(id, Command.ofQuoted("name", Converters.shortenName(name)));
		}
	}

	void onLocRename(String name, Locomotive2 loc) {
		rename(loc, name);
	}

	void onWagonRename(String name, Wagon wagon) {
		rename(wagon, name);
	}

	void onCarRename(String name, TrackBlock car) {
		rename(car, name);
	}

	void onLocChanged(Locomotive2 loc, LocomotiveProperty kind, Object value) {
		// Only address and decoder changes need a resync; other properties are ignored.
		if (kind == LocomotiveProperty.ADDRESS || kind == LocomotiveProperty.DECODER) {
			refresh(locoListener);
		}
	}

	void onWagonChanged(Wagon wagon, WagonProperty kind, Object value) {
		if (kind == WagonProperty.ADDRESS) {
			refresh(wagonListener);
		}
	}

	void onCarChanged(TrackBlock car, CarProperty kind, Object value) {
		if (kind == CarProperty.ADDRESS) {
			refresh(carListener);
		}
	}

	void onAccessoryRename(String name, Controller accessory) {
		syncAccessoriesQuietly();
	}

	void onAccessoryChanged(Controller accessory, LayoutProperty kind) {
		syncAccessoriesQuietly();
	}
}
