/*
 * Translates between layout objects (locomotives, accessory controllers, feedback modules) and
 * XpressNet messages sent through the connection that a subclass supplies via getConnection.
 * Incoming messages enter through handleMessage, which dispatches on the opcode to handlers that
 * decode the bytes and push the results to the base class through setItemValueMode,
 * setItemPosition, setControlled, dispatch, setFunction, setFunctionValue and broadcastState.
 * Outgoing speed and function commands use the short SET_LOC_V1/V2 forms while the station reports
 * a version below 3.0 or none, and SET_LOCOMOTIVE group messages otherwise. The version stored by
 * handleService or handleSystem gates every isFeatureSupported check, so initLocomotives requests
 * it before the interface info. The loc timer is started in afterStart; clearQueue cancels it and
 * sets the stopped flag that ends checkControlledLocos.
 */
package app.control.driver;

import accessory.FeedbackManager;
import app.device.model.ModuleGroup;
import app.project.Version;
import app.control.AbstractDecoderController;
import app.control.DecoderMappings;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.Scheduler;
import app.control.VersionInfo;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.ChainNode;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.FunctionNode;
import app.railway.control.LayoutItem;
import app.railway.control.Locomotive;
import app.railway.control.NoState;
import app.railway.control.StateValue;
import app.railway.control.TrackPosition;
import app.railway.control.TrackType;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.ProtocolAddress.AddressSkipMode;
import app.util.ImmutableSet;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * P is the connection type returned by getConnection. ProtocolConfig is the per-accessory state
 * that createAccessoryState builds and writeAccessory consumes.
 */
public abstract class AbstractLocoController<P extends XpressNetCommunicator> extends
		AbstractDecoderController<ProtocolConfig> {

	private static Logger log = Logger.getLogger(AbstractLocoController.class.getName());

	/**
	 * Station version from a 0x21 reply handled by handleService or handleSystem. While it is
	 * null, isFeatureSupported returns false. It is volatile so that a value written by one thread
	 * is seen by the others that read it.
	 */
	private volatile VersionInfo system;
	/**
	 * Interface version stored by setInterface and read only by appendDescription.
	 */
	private volatile Version interfaceRef;
	/**
	 * Station id taken from the third data byte of a SERVICE 0x21 reply; it stays 0 until then,
	 * and isLargeStation compares it with 0x10.
	 */
	private volatile int stationId;
	/**
	 * Set by clearQueue and never reset in this class; once set, checkControlledLocos returns
	 * before polling another locomotive.
	 */
	private volatile boolean stopped;

	/**
	 * Period passed to locTimer.schedule; a value of zero or less means the timer is never created
	 * or scheduled.
	 */
	private final int timerInterval;

	/**
	 * Scheduler for periodically reading the controlled locomotives; {@code null} if not needed.
	 */
	private final Scheduler locTimer;
	/**
	 * 4 or 0 when the one-argument constructor is used. It is added to layout numbers in
	 * createAccessoryState and sendPacket, and subtracted in sendAccessory, so both directions use
	 * the same numbering.
	 */
	private final int addressOffset;
	/**
	 * When true, createAccessoryState and decodeFeedback swap red and green.
	 */
	private final boolean reversedSignals;
	/**
	 * Has an effect only together with a station version of at least 3.6; see isExtendedFunctions.
	 */
	private final boolean extendedFunctions;
	/**
	 * Locomotives that setControlled reports as controlled by a device; checkControlledLocos polls
	 * each of them.
	 */
	private final ControlledVehicles controlledLocos;
	/**
	 * Cleared in initializeDevices; requestLocoIfUnknown asks it whether a vehicle's mapping is
	 * still valid before requesting the vehicle's state.
	 */
	private final DecoderMappings lockTable;

	/**
	 * Uses an accessory offset of 4 when the station asks for one, otherwise 0.
	 */
	protected AbstractLocoController(XpressNetStation station) {
		this(station, station.isAccessoryOffset() ? 4 : 0);
	}

	protected AbstractLocoController(XpressNetStation station, int addressOffset) {
		super(station, 9999, 2048);

		this.timerInterval = station.getListener();
		// The timer exists only if the base class reports vehicles and the interval is positive;
		// otherwise it stays null, and startLocTimer and cancelLocTimer do nothing.
		this.locTimer = hasVehicles() && timerInterval > 0 ? new Scheduler("Loc timer") : null;
		this.addressOffset = addressOffset;
		this.reversedSignals = station.isInvertAccessoryOutput();
		this.extendedFunctions = station.getCurrentState();

		this.controlledLocos = new ControlledVehicles();
		this.lockTable = new DecoderMappings();
	}

	/**
	 * Maps one feedback nibble onto two accessory numbers. Each feedback address covers four
	 * accessories, and bit 4 picks the upper pair. Example: address 3, offset 0, data 0x12 gives
	 * 13, then 15 because bit 4 is set, so 15 gets bits 0-1 and 16 gets bits 2-3. With offset 4,
	 * address 0 gives -3 and is rejected.
	 */
	private void sendAccessory(int address, int data, boolean activate) {
		int accessoryAddress = (address << 2) + 1 - addressOffset;
		if (accessoryAddress <= 0) {
			log.warning("Zero or negative address after applying offset");
			return;
		}

		if ((data & 0x10) != 0) {
			accessoryAddress += 2;
		}

		// Data with bit 7 set is not applied; only a warning is logged.
		if ((data & 0x80) == 0) {
			updateAccessorySignal(accessoryAddress, data, activate);
			// The pre-increment moves to the next accessory, and the shift brings its two bits
			// into positions 0-1, where decodeFeedback reads them.
			updateAccessorySignal(++accessoryAddress, data >>> 2, activate);
		} else {
			log.warning("Accessory action not completed for address " + accessoryAddress);
		}
	}

	/**
	 * Writes one feedback nibble into a module's 16 bits: two feedback addresses per module, each
	 * with a lower and an upper nibble. Example: address 5, data 0x13 gives module 3 and shift
	 * 8+4=12, so bits become 0x3000 and mask 0xf000. Address 4 with bit 4 clear keeps shift 0 and
	 * mask 0xf.
	 */
	private void sendFunctionStates(int address, int data) {
		int module = (address >> 1) + 1;
		int bits = data & 0xf;
		int shift = (address & 1) != 0 ? 8 : 0;
		if ((data & 0x10) != 0) {
			shift += 4;
		}
		int mask = 0xf;
		if (shift > 0) {
			bits <<= shift;
			mask = 0xf << shift;
		}
		if (log.isLoggable(Level.FINEST)) {
			log.finest("Module " + module + " (" + shift + ") : " +
					TextFormatter.toBinary(bits, 32, "") + " : " + TextFormatter.toBinary(mask, 32, ""));
		}
		setFunction(module, bits, mask);
	}

	/**
	 * Decodes a function-group drive message. The low nibble of the command picks the group: add
	 * is the index of the first function bit the group covers, and bits is its width. Encodings
	 * not listed leave bits at 0, and the message is ignored.
	 */
	private void handleLocoFunction(XpressNetMessage message) {
		int code = message.getDataByteAt(1);
		int address = message.getDataWordAt(2) & 0x3fff;
		int data = message.getDataByteAt(4);

		int add = 0;
		int bits = 0;
		int encoding = code & 0xf;
		switch (encoding) {
			case 1:
			case 2:
				if (encoding == 1) {
					add = 5;
					bits = 4;
				} else {
					add = 9;
					bits = 4;
				}
				data &= 0xf;
				break;

			case 3:
				add = 13;
				bits = 8;
				data &= 0xff;
				break;

			case 8:
				add = 21;
				bits = 8;
				data &= 0xff;
				break;

			// Rotates the received bit 4 (F0, as in setFunctionGroup's comment) into bit 0.
			// Example: data 0x13 becomes (3<<1)|1 = 7, a 5-bit group starting at index 0.
			case 0:
				bits = 5;
				data = ((data & 0xf) << 1) | ((data >>> 4) & 1);
				break;

			default:
				break;
		}
		// The decoded value is applied only when at least one vehicle is registered at the 14-bit
		// address.
		if (bits > 0 && !getVehiclesAt(address).isEmpty()) {
			writeFunctionsForAllRange(getVehiclesAt(address), address, data, bits, add);
		}
	}

	/**
	 * The upper nibble of the first data byte separates drive messages (0x10) from function
	 * messages (0x20); any other value is dropped silently.
	 */
	private void handleLocoSpeed(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.SET_LOCOMOTIVE) {
			log.warning("Unexpected locomotive speed message: " + message);
			return;
		}
		int command = message.getDataByteAt(1) & 0xf0;
		if (command == 0x10) { // 0001 xxxx
			handleLocoDrive(message);
		} else if (command == 0x20) { // 0010 xxxx
			handleLocoFunction(message);
		}
	}

	/**
	 * Shuts the scheduler down only if it exists and is not already shut down, so repeated calls
	 * are harmless no-ops.
	 */
	private void cancelLocTimer() {
		if (locTimer != null && !locTimer.isShutdown()) {
			locTimer.shutdown(50);
			log.fine("Loc timer canceled");
		}
	}

	/**
	 * Data byte 0x40 reports a locomotive at the 14-bit address as controlled elsewhere; every
	 * vehicle registered there is marked controlled. Other codes are only logged.
	 */
	private void handleLocoMessage(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.GET_LOCOMOTIVE) {
			log.warning("Unexpected locomotive message: " + message);
			return;
		}
		int errorCode = message.getDataByteAt(1);
		if (errorCode == 0x40) {
			int address = message.getDataWordAt(2) & 0x3fff;
			ImmutableSet<? extends Locomotive> vs = getVehiclesAt(address);
			if (vs.isEmpty()) {
				log.fine("Unknown vehicle controlled by device: " + address);
			} else if (vs.size() == 1) {
				setControlled(vs.getFirst(), true);
			} else {
				log.fine("Multiple vehicles controlled by device");
				for (final Locomotive l : vs) {
					setControlled(l, true);
				}
			}
		} else {
			log.fine("Loc: " + message);
		}
	}

	/**
	 * Short-form state query used below station version 3.0. Addresses of 100 or more are skipped,
	 * and so are never queried this way. Version 2 also sends the step index of the vehicle's
	 * speed-step code, and any reply goes to handleLocoInfo.
	 */
	private void requestLocoInfo(Locomotive loco) {
		int index = getAddress((Assignable) loco);
		if (index >= 100) {
			return;
		}

		XpressNetMessage response;
		if (isFeatureSupported(2, 0)) {
			int stepIndex = DecoderUtils.codeToStepIndex(loco.getController().getNumber());
			response = getConnection().sendMessage(Opcode.GET_LOC_V2, index, stepIndex);
		} else {
			response = getConnection().sendMessage(Opcode.GET_LOC_V1, index);
		}

		if (response != null) {
			handleLocoInfo(response);
		}
	}

	private void startLocTimer() {
		if (locTimer != null && timerInterval > 0) {
			// Schedules an UpdateTask for this controller at timerInterval; afterStart calls this,
			// and clearQueue cancels it through cancelLocTimer.
			locTimer.schedule(timerInterval, new UpdateTask(this));
		}
	}

	/**
	 * Requires valid non-null message.
	 * 
	 * @param message
	 */
	private void handleResult(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.RESULT) {
			log.warning("Unexpected status message: " + message);
			return;
		}
		// The second data byte is only translated and logged; it does not change any state.
		final ErrorCode result = ErrorCode.fromCode(message.getDataByteAt(1));
		log.info("Result: " + result);
	}

	private void handleService(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.SERVICE) {
			log.warning("Unexpected service message: " + message);
			return;
		}
		// Codes 0x14-0x17 are CV results, handled with decoder address 0. Code 0x21 is a version
		// reply: byte 2 is the version and byte 3 the station id.
		switch (message.getDataByteAt(1)) {
			case 0x14:
			case 0x15:
			case 0x16:
			case 0x17:
				handleServiceResponse(message, 0);
				break;

			case 0x21: // 0010 0001
				int sid = message.getDataByteAt(2);
				int vid = message.getDataByteAt(3);
				Version slot = DecoderUtils.createDefaultSlot(sid);
				String name = DecoderUtils.getStationName(vid);
				// stationId and system are stored before updateInterfaceInfo, so the published
				// description already includes the new station name and version.
				this.stationId = vid;
				this.system = VersionInfo.of(name, slot);
				updateInterfaceInfo();
				if (log.isLoggable(Level.CONFIG)) {
					log.config(slot.withSuffix("Version: ", ""));
					log.config("Station: " + name);
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Bit 3 of the command byte marks the locomotive as controlled, and bits 0-2 hold the decoder
	 * type. In the data byte, bits 0-6 are the speed and bit 7 set means forward. Every vehicle
	 * registered at the 14-bit address receives the same values.
	 */
	private void handleLocoDrive(XpressNetMessage message) {
		int code = message.getDataByteAt(1);
		int address = message.getDataWordAt(2) & 0x3fff;
		boolean active = (code & 8) != 0;
		int type = DecoderUtils.decoderTypeToCode(code & 7);
		int data = message.getDataByteAt(4);
		int speedStep = DecoderUtils.decrementStep(data & 0x7f, type);
		Direction direction = (data & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;

		for (final Locomotive loco : getVehiclesAt(address)) {
			setItemValueMode(loco, speedStep, direction);
			setControlled(loco, active);
		}
	}

	private void handleStatus(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.STATUS) {
			log.warning("Unexpected status message: " + message);
			return;
		}
		PowerState energized;
		// Only the four known status bytes are dispatched as a PowerState; 0x82 and any other
		// value return without a dispatch.
		switch (message.getDataByteAt(1)) {
			case 0:
				energized = PowerState.STOP;
				break;

			case 1:
				energized = PowerState.GO;
				break;

			case 2:
				energized = PowerState.PROGRAM;
				break;

			case 8:
				energized = PowerState.SHORT_CIRCUIT;
				break;

			case 0x82: // 1000 0010
				log.config("Unknown command received: " + message);
				return;

			default:
				return;
		}
		dispatch(energized);
	}

	/**
	 * Decodes the short-form reply. Byte 0 is a one-byte address; flags bits 0-4 are the speed,
	 * bit 5 is F0 and bit 6 set means forward. Example: flags 0x65 and byte 2 = 0x03 give speed 5,
	 * forward, and functions (3<<1)|1 = 7, with F0 in bit 0.
	 */
	private void handleLocoInfo(XpressNetMessage message) {
		Opcode code = message.getOpcode();
		int address = message.getDataByteAt(0);
		int flags = message.getDataByteAt(1);
		int speed = flags & 0x1f;
		int functions = (message.getDataByteAt(2) << 1) | ((flags & 0x20) >>> 5);

		int type;
		// Byte 3 carries the decoder type only in longer replies; a 3-byte payload falls back to
		// type code 0.
		if (message.payloadLength() > 3) {
			type = DecoderUtils.decoderTypeToCode(message.getDataByteAt(3) & 3);
		} else {
			type = DecoderUtils.decoderTypeToCode(0);
		}
		int speedStep = DecoderUtils.decrementStep(speed, type);
		Direction direction = (flags & 0x40) != 0 ? Direction.FORWARD : Direction.BACKWARD;
		// The *_OTHER variants mark the locomotive as controlled, and the *_AVAILABLE variants
		// clear the mark.
		final boolean active = code == Opcode.GET_LOC_V2_OTHER || code == Opcode.GET_LOC_V1_OTHER;

		for (final Locomotive loco : getVehiclesAt(address)) {
			setItemValueMode(loco, speedStep, direction);
			// Writes the five function bits from index 0 into the vehicle's current bit vector
			// before it is stored.
			setItemPosition(loco, loco.getSpeedProfile().withBits(functions, 5, 0));
			setControlled(loco, active);
		}
	}

	@Override
	public void flush() {
		// Sends operations byte 0x81 and logs the layout as GO only when the station confirms.
		if (getConnection().sendAndCheck(Opcode.OPERATIONS, 0x81)) {
			if (log.isLoggable(Level.CONFIG)) {
				log.config(getLayout().getName() + " -> GO");
			}
		}
	}

	@Override
	public void stop() {
		// Sends operations byte 0x80 and logs STOP only when the station confirms.
		if (getConnection().sendAndCheck(Opcode.OPERATIONS, 0x80)) {
			if (log.isLoggable(Level.CONFIG)) {
				log.config(getLayout().getName() + " -> STOP");
			}
		}
	}

	@Override
	protected void initializeDevices() {
		getConnection().closeOnce();
		// Clearing the table forgets every recorded mapping, so requestLocoIfUnknown decides from
		// new entries only.
		lockTable.clear();
	}

	@Override
	protected void initLocomotives() throws IOException {
		// Pending input is discarded first so that stale bytes are not taken as the replies to the
		// version and interface requests. The version comes first because later feature checks
		// depend on it.
		getConnection().flushInput();
		requestVersionInfo();
		requestInterfaceInfo();
	}

	@Override
	protected void initFeedbacks() {
		queryAllAccessories();
	}

	@Override
	protected void afterStart() {
		startLocTimer();
	}

	@Override
	protected void clearQueue() {
		// The timer is cancelled before the base queue is cleared, and stopped is set last, which
		// ends any poll loop still running.
		cancelLocTimer();
		super.clearQueue();
		stopped = true;
	}

	/**
	 * Polls each controlled locomotive through cancelMessage and returns as soon as stopped is
	 * set. An IOException for one locomotive is logged, and the loop moves on to the next one.
	 */
	void checkControlledLocos() {
		for (final Locomotive loco : controlledLocos) {
			if (stopped) {
				return;
			}
			try {
				// keeps the IOException handler valid for the compiler
				if (false) {
					throw (IOException) null;
				}
				cancelMessage(loco);
			} catch (IOException e) {
				log.warning("While checking controlled loc: " + e);
			}
		}
	}

	/**
	 * Queries all feedback groups.
	 * 
	 * @see #setTimeout(int)
	 */
	public void queryAllAccessories() {
		// Groups are numbered from 1 up to the module count; a count of 0 sends nothing.
		int count = getMaxModules();
		for (int i = 1; i <= count; i++) {
			setTimeout(i);
		}
	}

	/**
	 * The number of feedback modules of this interface; 0 when it has none.
	 */
	protected final int getMaxModules() {
		// A null feedback manager counts as zero modules.
		FeedbackManager modules = getCurrentBlock();
		return modules != null ? modules.getCount() : 0;
	}

	public final int getAddressOffset() {
		return this.addressOffset;
	}

	public void requestInterfaceInfo() {
		log.finer("Retrieving interface info");
		// The reply to EXTRA goes to handleInterface, which rejects anything that is not an
		// INTERFACE message.
		XpressNetMessage message = getConnection().sendMessage(Opcode.EXTRA);
		if (message != null) {
			handleInterface(message);
		}
	}

	/**
	 * Packs the protocol id into address (id/4) and data: (id mod 4) shifted left one bit, the
	 * version bit ORed in, and bit 3 when activating. Example: id 13 gives address 3 and data
	 * 2|version, or 0x0A|version when activating. Returns FAILED when the station does not
	 * confirm.
	 */
	@Override
	protected Outcome writeAccessory(ProtocolConfig config, boolean activate) {
		int index = config.getProtocolId();
		int address = (index >>> 2);
		int data = (index & 3) << 1;
		data |= config.getVersion();
		if (activate) {
			data |= 0x08; // bit 3 = activate
		}
		return getConnection().sendAndCheck(Opcode.SET_ACCESSORY, address, data) ? Outcome.SUCCEEDED
				: Outcome.FAILED;
	}

	/**
	 * Builds a message for programming on main.
	 * 
	 * @param address target of the POM message
	 * @param cv encoded decoder address (high and low byte)
	 * @param state CV number (upper two bits in bits 8-9)
	 * @param style command to encode
	 * @return the message, or {@code null} if the command is not supported
	 */
	protected final XpressNetMessage buildPomMessage(int address, int cv, int state,
			ConfigurationCommand style) {
		// cv is split into the two address bytes, and the top two bits of state are ORed into the
		// command byte. Example: state 300 gives cvHigh 1 and cvLow 44, so a read sends command
		// 0xe5.
		int high = (cv >>> 8) & 0xff;
		int low = cv & 0xff;

		int cvHigh = (state >> 8) & 3;
		int cvLow = state & 0xff;
		int command;
		int data;
		switch (style.getAction()) {
			case READ_BYTE:
				command = 0xe4;
				data = 0;
				break;

			case WRITE_BYTE:
				command = 0xec;
				data = style.getUnsignedValue();
				break;

			case WRITE_BIT:
				command = 0xe8;
				// For a bit write, the data byte comes from encodeBitCommand with the bit position
				// and value.
				data = encodeBitCommand(style.getShortValue(), style.hasFlag());
				break;

			default:
				return null;
		}
		return XpressNetMessage.build(Opcode.POM, address, high, low, command | cvHigh, cvLow, data);
	}

	/**
	 * Supports only byte reads and writes; other actions are logged and yield null. Callers treat
	 * null as a failed request.
	 */
	protected final XpressNetMessage buildCvMessage(int cv, ConfigurationCommand style) {
		XpressNetMessage message = null;
		switch (style.getAction()) {
			case READ_BYTE:
				message = buildCvRead(cv);
				break;

			case WRITE_BYTE:
				message = buildCvWrite(cv, style.getUnsignedValue());
				break;

			default:
				log.warning("CV " + style.getAction() + " not supported.");
		}
		return message;
	}

	@Override
	protected final ProtocolConfig createAccessoryState(Address2 position, int code,
			Controller element) {
		// Makes the layout number zero-based and applies the offset. The data is 0x81 for green,
		// or for red when reversedSignals is set, and 0x80 otherwise.
		int address = position.getNumber() + addressOffset - 1;
		AccessoryState3 aspect = position.getDirection();
		DecoderProtocol protocol = getAccessoryType(element, address);
		boolean direction = reversedSignals ? aspect.isRed() : aspect.isGreen();
		int data = direction ? 0x81 : 0x80;
		return new ProtocolConfig(address, data, protocol);
	}

	/**
	 * Returns DEFAULT for every element and address; subclasses may override this.
	 */
	protected DecoderProtocol getAccessoryType(Controller element, int address) {
		return DecoderProtocol.DEFAULT;
	}

	/**
	 * Requests the desired and the current state of the accessory decoders of one group.
	 * 
	 * @param group number of the group, starting at 1
	 */
	@Override
	public void setTimeout(int group) {
		// Group g covers feedback addresses 2(g-1) and 2(g-1)+1, and each is queried twice, with
		// 0x80 and 0x81, one request per nibble. Example: group 3 queries addresses 4 and 5. A
		// reply with another opcode or no reply is only logged.
		int base = ((group - 1) << 1);
		for (int addr = 0; addr < 2; addr++) {
			int address = base + addr;
			for (int desired = 0; desired < 2; desired++) {
				XpressNetMessage message = getConnection().sendMessage(Opcode.GET_ACCESSORY, address,
						0x80 | desired);
				if (message != null && message.getOpcode() == Opcode.GET_ACCESSORY) {
					handleAccessoryFeedback(message);
				} else {
					log.warning("No S8 feedback module read " + base + "." + desired);
				}
			}
		}
	}

	/**
	 * Programming of accessories on main is not supported.
	 * 
	 * @param address accessory address
	 * @param stateOffset CV offset
	 * @param val command to send
	 */
	protected void programAccessoryMain(int address, int stateOffset, ConfigurationCommand val) {
		log.warning("Accessory on MAIN programming not supported");
		// -1 marks the CV request as failed for the listeners of setFunctionValue.
		setFunctionValue(address, stateOffset, -1);
	}

	protected final void setInterface(Version ref) {
		// Stores the version before updateInterfaceInfo so the description includes it.
		interfaceRef = ref;
		updateInterfaceInfo();
		if (log.isLoggable(Level.CONFIG)) {
			log.config("Interface: " + interfaceRef);
		}
	}

	/**
	 * Controller action on message.
	 * 
	 * @param message
	 */
	protected final void handleMessage(XpressNetMessage message) {
		// Entry point for every received message. Each handler rechecks the opcode it expects, and
		// opcodes not listed go to logUnhandled.
		Opcode code = message.getOpcode();
		switch (code) {
			case STATUS:
				handleStatus(message);
				break;

			case SYSTEM:
				handleSystem(message);
				break;

			case SERVICE:
				handleService(message);
				break;

			case INTERFACE:
				handleInterface(message);
				break;

			case GET_ACCESSORY:
			case GET_ACCESSORY2:
			case GET_ACCESSORY3:
			case GET_ACCESSORY4:
			case GET_ACCESSORY5:
			case GET_ACCESSORY6:
			case GET_ACCESSORY7:
				handleAccessoryFeedback(message);
				break;

			case GET_LOCOMOTIVE:
				handleLocoMessage(message);
				break;

			case SET_LOCOMOTIVE:
				handleLocoSpeed(message);
				break;

			case GET_LOC_V2_AVAILABLE:
			case GET_LOC_V2_OTHER:
			case GET_LOC_V1_AVAILABLE:
			case GET_LOC_V1_OTHER:
				handleLocoInfo(message);
				break;

			case RESULT:
				handleResult(message);
				break;

			case UNKNOWN:
				if (log.isLoggable(Level.FINE)) {
					log.fine(message.toString());
				}
				break;

			default:
				logUnhandled(message);
		}
	}

	/**
	 * Handles a service mode response for a vehicle CV.
	 * 
	 * @param message
	 * @param address decoder address
	 */
	protected void handleServiceResponse(XpressNetMessage message, int address) {
		if (message.getOpcode() != Opcode.SERVICE) {
			log.warning("Unexpected message: " + message);
			return;
		}
		// The CV number is (response-0x14)*256 plus byte 2. Example: response 0x15 with byte 2 =
		// 0x2C gives CV 300.
		int response = message.getDataByteAt(1);
		if (response >= 0x14 && response <= 0x17) {
			int cv = (((response - 0x14) << 8) + message.getDataByteAt(2));
			int data = message.getDataByteAt(3);
			// A result of 0 stands for the top CV, whose low byte wraps to 0: 1024 from version
			// 3.6 on, 256 before.
			if (cv <= 0) {
				if (isFeatureSupported(3, 6)) {
					cv = 1024;
				} else {
					cv = 256;
				}
			}
			broadcastState(address, cv, data);
		} else {
			log.warning("Unexpected service message: " + message);
		}
	}

	/**
	 * Basic processing for status or service mode message of an accessory CV.
	 * 
	 * @param message may be {@code null}
	 * @param position decoder address
	 * @param cv CV number
	 */
	protected final void handleLocoCv(XpressNetMessage message, int position, int cv) {
		// A null reply is treated like UNKNOWN and reported as failure (-1), as a STATUS reply is.
		Opcode code = message != null ? message.getOpcode() : Opcode.UNKNOWN;
		switch (code) {
			case STATUS:
			case UNKNOWN:
				setFunctionValue(position, cv, -1);
				break;

			case SERVICE:
			case SERVICEX:
				handleServiceCv(message, position);
				break;

			default:
				log.warning("Unknown message for accessor CV");
				break;
		}
	}

	@Override
	public void sendMessage(Locomotive vehicle) {
		// Sends one GET_LOCOMOTIVE 0x44 request for each address in the vehicle's chain, with the
		// encoded address split into a high and a low byte. Results are not checked.
		Address address = vehicle.getAssignment();
		while (address != null) {
			int offset = DecoderUtils.encodeAddress(address.getValue());
			int high = (offset >>> 8) & 0xff;
			int low = offset & 0xff;
			getConnection().sendAndCheck(Opcode.GET_LOCOMOTIVE, 0x44, high, low);
			address = address.getNext();
		}
	}

	@Override
	public void sendRequest(Locomotive vehicle, TrackPosition position, ConfigurationCommand val) {
		Address address = vehicle.getAssignment();
		// An unassigned vehicle uses number 0. Programming-track and non-main positions go to
		// programLocoCv, while main-track requests are sent only for a positive address.
		int number = address != null ? address.getValue() : 0;
		int stateOffset = position.getIndex();
		if (position.getType().isService()) {
			programLocoCv(number, stateOffset, val);
		} else if (position.isMain()) {
			if (number > 0) {
				programPomVehicleCv(number, stateOffset, val);
			}
		} else {
			programLocoCv(number, stateOffset, val);
		}
	}

	@Override
	public void sendMessageWithHandler(Locomotive vehicle, BitVector active) throws IOException {
		writeFunctionGroups(vehicle, active);
	}

	protected final void setControlled(Locomotive vehicle, boolean active) {
		controlledLocos.setControlled(vehicle, active);
	}

	/**
	 * For each chain address, computes a zero-based index, requests feedback address index/4 and
	 * selects the nibble with bit 1 of the index. Example: number 7, offset 0 gives index 6,
	 * address 1, nibble 1. The replies are routed to handleAccessoryFeedback.
	 */
	@Override
	public void sendPacket(Controller element) {
		Opcode opcode = Opcode.GET_ACCESSORY;
		AddressChain number = element.getAddressChain();
		while (number != null) {
			int index = number.getNumber() + addressOffset - 1;
			XpressNetMessage response = getConnection().sendMessage(opcode, index >> 2,
					0x80 | ((index >> 1) & 1));
			if (response != null && response.getOpcode() == opcode) {
				handleAccessoryFeedback(response);
			} else {
				log.warning("Unexpected response: " + response);
			}
			number = number.getNext();
		}
	}

	@Override
	public void sendPacketRequest(Controller element, TrackPosition position, ConfigurationCommand val) {
		int address = 0;
		AddressChain number = element.getAddressChain();
		if (number != null) {
			address = number.getNumber();
		}
		int stateOffset = position.getIndex();
		if (position.isMain()) {
			if (address > 0) {
				programAccessoryMain(address, stateOffset, val);
			}
		} else if (stateOffset != 0) {
			programCv(address, stateOffset, val);
		}
	}

	@Override
	protected void handleService(TrackType type, int level) {
		// flush is called when a service track goes to level 0, or when a non-service track goes
		// to a nonzero level.
		int power = level != 0 ? 1 : 0;
		if (type.isService() ? power == 0 : power != 0) {
			flush();
		}
	}

	protected void appendDescription(StringBuilder target) {
		// Each volatile field is read once into a local, so the null check and the append see the
		// same value. Result: "name, XpressNet details, Interface ref", with each part left out
		// while its field is null.
		final VersionInfo platform = this.system;
		final Version marketInfo = this.interfaceRef;
		if (platform != null) {
			target.append(platform.getName());
			target.append(", XpressNet ");
			platform.getDetails().appendTo(target, "");
		}
		if (marketInfo != null) {
			target.append(", Interface ");
			marketInfo.appendTo(target, "");
		}
	}

	@Override
	protected boolean setSpeedStep(LocSpeedInfo info, int speed) {
		Locomotive vehicle = info.getMessage();
		int address = info.getIndex();
		onVehicleSelected(vehicle, address);
		if (usesNewProtocol()) {
			return sendLocoState(vehicle, address, speed, info.getResolvedDirection(), info.getSettings());
		}
		int offset = DecoderUtils.encodeAddress(address);
		return sendLocoSpeed(info, speed, (offset >>> 8) & 0xff, offset & 0xff);
	}

	/**
	 * The command byte is derived from the decoder's step code, and bit 7 of the data byte marks
	 * forward.
	 */
	protected boolean sendLocoSpeed(LocSpeedInfo info, int speed, int high, int low) {
		int steps = info.getDecoder().getNumber();
		int command = DecoderUtils.codeToBitCount(steps);
		int data = DecoderUtils.nextStep(speed, steps);
		if (info.isForward()) {
			data |= 0x80;
		}
		return getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, command, high, low, data);
	}

	/**
	 * Short-form drive command: data holds the next speed step, 0x40 for forward and 0x20 for F0,
	 * and the group byte carries F1-F4. Addresses of 100 or more return false without sending.
	 */
	protected final boolean sendLocoState(Locomotive vehicle, int index, int speed, Direction direction,
			BitVector functions) {
		if (index >= 100) {
			return false;
		}
		int steps = vehicle.getController().getNumber();
		int data = DecoderUtils.nextStep(speed, steps);
		if (direction.isForward()) {
			data |= 0x40;
		}
		if (functions.getBit(0)) {
			data |= 0x20;
		}
		int group = (int) functions.getBits(1, 4);
		if (isFeatureSupported(2, 0)) {
			int stepIndex = DecoderUtils.codeToStepIndex(steps);
			return getConnection().sendAndCheck(Opcode.SET_LOC_V2, index, data, group, stepIndex);
		}
		return getConnection().sendAndCheck(Opcode.SET_LOC_V1, index, data, group);
	}

	@Override
	protected boolean setFunctionGroup(Locomotive vehicle, int address, BitVector functions, int start) {
		onVehicleSelected(vehicle, address);
		if (usesNewProtocol()) {
			return sendLocoState(vehicle, address, vehicle.getPriority(), vehicle.getStatus(), functions);
		}
		int offset = DecoderUtils.encodeAddress(address);
		int high = (offset >>> 8) & 0xff;
		int low = offset & 0xff;
		BitVector current = vehicle.getSpeedProfile();
		AddressSkipMode type = vehicle.getController().getSkipMode();
		boolean changed = false;
		int next;
		// In skip-first mode, a group starting past index 0 is only 4 bits wide.
		if (start > 0 && type.isSkipFirst()) {
			int firstGroup = (int) functions.getBits(start, 4);
			if (firstGroup != (int) current.getBits(start, 4)) {
				changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x20, high, low, firstGroup);
			}
			next = start + 4;
		} else {
			// Example: start 0 with bits 0b00011 rotates to (1)|(1<<4) = 17, and the next group
			// starts at index 5.
			int firstGroup = (int) functions.getBits(start, 5);
			if (firstGroup != (int) current.getBits(start, 5)) {
				// F0 moves from the lowest bit to bit 4
				int value = start == 0 || !type.isFirstLast() ? firstGroup >>> 1 | (firstGroup & 1) << 4
						: firstGroup;
				changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x20, high, low, value);
			}
			next = start + 5;
		}
		// The next two groups are 4 bits each (commands 0x21 and 0x22), and next moves past each
		// of them.
		int secondGroup = (int) functions.getBits(next, 4);
		if (current.getBits(next, 4) != secondGroup) {
			changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x21, high, low, secondGroup);
		}
		next += 4;
		int thirdGroup = (int) functions.getBits(next, 4);
		if (current.getBits(next, 4) != thirdGroup) {
			changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x22, high, low, thirdGroup);
		}
		next += 4;
		// With extended functions, two 8-bit groups follow (0x23 and 0x28). Otherwise, a large
		// station gets one 8-bit group with 0xf3, and any other station sends nothing further.
		if (isExtendedFunctions()) {
			int fourthGroup = (int) functions.getBits(next, 8);
			if (current.getBits(next, 8) != fourthGroup) {
				changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x23, high, low, fourthGroup);
			}
			next += 8;
			int fifthGroup = (int) functions.getBits(next, 8);
			if (current.getBits(next, 8) != fifthGroup) {
				changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0x28, high, low, fifthGroup);
			}
		} else if (isLargeStation()) {
			int fourthGroup = (int) functions.getBits(next, 8);
			if (current.getBits(next, 8) != fourthGroup) {
				changed |= getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0xf3, high, low, fourthGroup);
			}
		}
		return changed;
	}

	/**
	 * Reads speed, direction and functions of a locomotive, including its second address.
	 */
	@Override
	public void cancelMessage(Locomotive vehicle) {
		// Below version 3.0 a short-form query runs first, and the full GET_LOCOMOTIVE query still
		// follows. A vehicle without an address stops after the short query, and a reply that is
		// not SET_LOCOMOTIVE is logged and ignored.
		if (usesNewProtocol()) {
			requestLocoInfo(vehicle);
		}

		final Address address = vehicle.getAssignment();
		if (address == null) {
			return;
		}
		final int offset = DecoderUtils.encodeAddress(address.getValue());
		final int high = (offset >>> 8) & 0xff;
		final int low = offset & 0xff;
		XpressNetMessage response = getConnection().sendMessage(Opcode.GET_LOCOMOTIVE, 0, high, low);
		if (response == null || response.getOpcode() != Opcode.SET_LOCOMOTIVE) {
			log.warning("Wrong message received for getLocomotive: " + response);
			return;
		}

		int data = response.getDataByteAt(1);
		int speedData = response.getDataByteAt(2);
		int functions = response.getDataByteAt(3);
		int functions2 = response.getDataByteAt(4);
		// Bit 3 of byte 1 is the controlled flag and bits 0-2 the decoder type. In the functions
		// byte, bit 4 is F0 and the low nibble F1-F4; byte 4 supplies the next eight bits.
		// Example: 0x13 and 0x01 give f0 true and profile 0x13.
		boolean active = (data & 8) != 0;
		int speedStep = decodeSpeed(speedData & 0x7f, data & 7);
		Direction direction = (speedData & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;
		boolean f0 = (functions & 0x10) != 0;
		long profile = functions2 << 4 | functions & 0xf;

		final boolean dcc = vehicle.getController().getProtocol().isDcc();
		int shift = 12;
		// Only DCC decoders on an extended-function station get the second query (9). A reply
		// tagged 0x52 adds 16 bits at bit 12, and the second address then starts at bit 28 instead
		// of 12.
		if (dcc && isExtendedFunctions()) {
			XpressNetMessage extra = getConnection().sendMessage(Opcode.GET_LOCOMOTIVE, 9, high, low);
			if (extra != null && extra.getOpcode() == Opcode.GET_LOCOMOTIVE && extra.getDataByteAt(1) == 0x52) {
				int lowBits = extra.getDataByteAt(2);
				profile |= (long) (extra.getDataByteAt(3) << 8 | lowBits) << 12;
			} else {
				log.warning("Wrong message + received for extra functions: " + extra);
			}
			shift = 28;
		}

		// The functions of a second address are appended above the first. First-last mode takes 5
		// bits from byte 3. Otherwise it takes byte 4<<4 plus the low nibble, and normal mode
		// shifts that left one and puts bit 4 into bit 0. Example: 0x15 and 0x02 give 0x25, then
		// 0x4B.
		Address second = address.getNext();
		if (second != null) {
			int secondOffset = DecoderUtils.encodeAddress(second.getValue());
			XpressNetMessage secondResponse = getConnection().sendMessage(Opcode.GET_LOCOMOTIVE, 0,
					(secondOffset >>> 8) & 0xff, secondOffset & 0xff);
			if (secondResponse != null && secondResponse.getOpcode() == Opcode.SET_LOCOMOTIVE) {
				int secondData = secondResponse.getDataByteAt(3);
				AddressSkipMode type = vehicle.getController().getSkipMode();
				long address2;
				if (type.isFirstLast()) {
					address2 = secondData & 0x1f;
				} else {
					address2 = secondResponse.getDataByteAt(4) << 4 | secondData & 0xf;
					if (type.isNormal()) {
						long shifted = address2 << 1;
						address2 = (secondData & 0x10) != 0 ? 1L | shifted : shifted;
					}
				}
				profile |= address2 << shift;
			} else if (log.isLoggable(Level.WARNING)) {
				log.warning("Wrong message + received for second address: " + secondResponse);
			}
		}

		// Speed, functions and the controlled flag are stored only after all queries, so a failed
		// extra query still updates the base state.
		setItemValueMode(vehicle, speedStep, direction);
		setItemPosition(vehicle, BitVector.of(f0, profile));
		setControlled(vehicle, active);
	}

	/**
	 * @return true if the station does not support version 3.0 or later
	 */
	protected boolean usesNewProtocol() {
		// Also returns true while no version is known.
		return !isFeatureSupported(3, 0);
	}

	/**
	 * Requests the state of one vehicle and handles the response.
	 * 
	 * @param address decoder address
	 */
	protected void requestLocoState(Locomotive target, int address) {
		final int offset = DecoderUtils.encodeAddress(address);
		int high = (offset >>> 8) & 0xff;
		int low = offset & 0xff;
		// Any reply is routed through handleMessage, so its opcode decides how it is decoded.
		XpressNetMessage response = getConnection().sendMessage(Opcode.GET_LOCOMOTIVE, 0, high, low);
		if (response != null) {
			handleMessage(response);
		}
	}

	public void requestVersionInfo() {
		log.finer("Retrieving version info");
		// Older stations answer with a SERVICE message and others with SYSTEM; both handlers store
		// the version.
		XpressNetMessage response = getConnection().sendMessage(Opcode.OPERATIONS, 0x21);
		if (response != null) {
			Opcode opcode = response.getOpcode();
			if (opcode == Opcode.SERVICE) {
				handleService(response);
			} else if (opcode == Opcode.SYSTEM) {
				handleSystem(response);
			}
		}
	}

	/**
	 * Encodes a bit command: bit position in the low three bits, bit value in bit 3.
	 * 
	 * @param address bit position
	 * @param state bit value
	 * @return encoded data byte
	 */
	protected int encodeBitCommand(int address, boolean state) {
		// Bits 4-7 are always set, and bit 3 carries the value. Example: position 5 and true gives
		// 0xFD; position 5 and false gives 0xF5.
		int data = address & 7;
		if (state) {
			data |= 0xF8;
		} else {
			data |= 0xF0;
		}
		return data;
	}

	/**
	 * Programs a vehicle CV on main.
	 * 
	 * @param address decoder address
	 * @param state CV number, starting at 1
	 * @param style command to send
	 */
	protected void programPomVehicleCv(int address, int state, ConfigurationCommand style) {
		// The state is made zero-based before encoding. When the reply is not confirmed, listeners
		// get -1 for the requested CV.
		XpressNetMessage message = buildPomMessage(0x30, DecoderUtils.encodeAddress(address), state - 1, style);
		if (getConnection().sendAndCheckReply(message)) {
			log.config("POM vehicle action succeeded");
		} else {
			broadcastState(address, state, -1);
		}
	}

	protected final void handleInterface(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.INTERFACE) {
			log.warning("Unexpected interface message: " + message);
			return;
		}
		// Data bytes 1 and 2 form the interface version.
		setInterface(DecoderUtils.createSlot(message.getDataByteAt(1), message.getDataByteAt(2)));
	}

	protected final boolean isFeatureSupported(int major, int minor) {
		VersionInfo info = system;
		// Returns false while no version reply has been stored.
		return info != null && info.getDetails().isAtLeast(major, minor);
	}

	protected final boolean isExtendedFunctions() {
		return extendedFunctions && isFeatureSupported(3, 6);
	}

	/**
	 * @param speed raw speed value
	 * @param type decoder type bits
	 * @return speed step
	 */
	protected int decodeSpeed(int speed, int type) {
		// The raw type bits are first turned into a step code, and the speed is then decremented
		// according to that code.
		return DecoderUtils.decrementStep(speed, DecoderUtils.decoderTypeToCode(type));
	}

	/**
	 * Programs a vehicle CV on the programming track.
	 * 
	 * @param address decoder address
	 * @param stateOffset CV offset
	 * @param val command to send
	 */
	protected void programLocoCv(int address, int stateOffset, ConfigurationCommand val) {
		// After a confirmed send, polls with OPERATIONS 0x10 and passes the reply, possibly null,
		// to handleVehicleCv. An unsupported command or an unconfirmed send is reported as -1.
		XpressNetMessage message = buildCvMessage(stateOffset, val);
		if (message != null && getConnection().sendAndCheckReply(message)) {
			message = getConnection().sendMessage(Opcode.OPERATIONS, 0x10);
			handleVehicleCv(message, address, stateOffset);
		} else {
			broadcastState(address, stateOffset, -1);
		}
	}

	protected void logUnhandled(XpressNetMessage message) {
		if (log.isLoggable(Level.FINE)) {
			log.fine(message.toString());
		}
	}

	/**
	 * Called before a command is sent to a vehicle.
	 * 
	 * @param index decoder address
	 */
	protected void onVehicleSelected(Locomotive vehicle, int index) {}

	protected final boolean isLargeStation() {
		return stationId == 0x10;
	}

	/**
	 * From version 3.6 the range selects the command: below 256, or exactly 1024, gives 0x1c;
	 * 256-511 gives 0x1d; 512-767 gives 0x1e; 768-1023 gives 0x1f. Only the low byte is sent, so
	 * 300 gives 0x1d, 44, and 1024 sends 0, which handleServiceResponse maps back to 1024.
	 */
	protected XpressNetMessage buildCvWrite(int state, int val) {
		int data;
		StringBuilder message = new StringBuilder();
		if (isFeatureSupported(3, 6)) {
			if (state < 256 || state == 1024) {
				data = 0x1c;
			} else if (state < 512) {
				data = 0x1d;
			} else if (state < 768) {
				data = 0x1e;
			} else if (state < 1024) {
				data = 0x1f;
			} else {
				message.append("CV ");
				message.append(state);
				message.append(" not supported (1-1024).");
				log.warning(message.toString());
				return null;
			}
		} else if (state <= 256) {
			data = 0x16;
		} else {
			message.append("CV ");
			message.append(state);
			message.append(" not supported (1-256).");
			log.warning(message.toString());
			return null;
		}
		return XpressNetMessage.build(Opcode.CV_WRITE, data, state & 0xff, val);
	}

	protected void handleSystem(XpressNetMessage message) {
		if (message.getOpcode() != Opcode.SYSTEM) {
			log.warning("Unexpected system message: " + message);
			return;
		}
		switch (message.getDataByteAt(1)) {
			// Station name is fixed to X-Bus here, and only data byte 2 supplies the version;
			// stationId is left unchanged.
			case 0x21:
				Version slot = DecoderUtils.createDefaultSlot(message.getDataByteAt(2));
				system = VersionInfo.of("X-Bus", slot);
				updateInterfaceInfo();
				if (log.isLoggable(Level.CONFIG)) {
					log.config(slot.withSuffix("Version: ", ""));
				}
				break;

			case 0x22:
				int status = message.getDataByteAt(2);
				// Code 0x22 only logs the status byte in binary; it does not change any state.
				log.config(TextFormatter.toBinary(status, 8, "Status system: "));
				break;

			default:
		}
	}

	@Override
	protected void initVehicle(Locomotive target) throws IOException {
		super.initVehicle(target);
		// After the base initialisation, updateItem is called with 0 for the new vehicle.
		updateItem(target, 0);
	}

	/**
	 * Requests the state of a vehicle unless its mapping is unchanged.
	 * 
	 * @param target vehicle to check
	 * @param actualIndex decoder address
	 */
	protected final void requestLocoIfUnknown(Locomotive target, int actualIndex) {
		// Skips the request when the table reports the vehicle's current mapping as valid;
		// otherwise the state is requested from the station.
		if (lockTable.update(target, target.getController()).isValid()) {
			return;
		}
		requestLocoState(target, actualIndex);
	}

	protected final void updateInterfaceInfo() {
		// Rebuilds the text from the current version fields and publishes it through
		// sendDeviceData.
		StringBuilder builder = new StringBuilder();
		appendDescription(builder);
		sendDeviceData(createDescription(builder.toString()));
	}

	protected ModuleGroup createDescription(String text) {
		return ModuleGroup.create(text);
	}

	/**
	 * Every request and reply in this class goes through this connection.
	 */
	protected abstract P getConnection();

	/**
	 * Accessory counterpart of programLocoCv: a confirmed send is followed by polling with 0x10,
	 * and failures are reported through setFunctionValue with -1.
	 */
	protected void programCv(int address, int stateOffset, ConfigurationCommand val) {
		XpressNetMessage request = buildCvMessage(stateOffset, val);
		if (request != null && getConnection().sendAndCheckReply(request)) {
			final XpressNetMessage response = getConnection().sendMessage(Opcode.OPERATIONS, 0x10);
			handleLocoCv(response, address, stateOffset);
		} else {
			setFunctionValue(address, stateOffset, -1);
		}
	}

	/**
	 * Applies a received accessory state to all layout items at the address.
	 * 
	 * @param address accessory address
	 * @param data feedback bits
	 * @param activate whether read-only items are updated too
	 */
	protected final void updateAccessorySignal(int address, int data, boolean activate) {
		// Undecodable aspects are dropped. The route chain is walked, and only controllers that
		// are not LayoutItems are updated. A state is sent only if one resolves, and either
		// activate is set or the controller is not busy.
		AccessoryState3 aspect = decodeFeedback(data);
		if (!aspect.isValid()) {
			return;
		}
		ChainNode element = getRouteAt(address, aspect);
		while (element != null) {
			Controller addressLine = (Controller) element.getItem();
			if (!(addressLine instanceof LayoutItem)) {
				StateValue command = addressLine.resolveState(address, aspect, false);
				if (command != NoState.NO && (activate || !addressLine.isBusy())) {
					sendToController(addressLine, command);
				}
			}
			element = (FunctionNode) element.getNext();
		}
	}

	/**
	 * Handles received accessory feedback: pairs of address and data byte, the decoder type in bits
	 * 5-6 of the data byte.
	 * 
	 * @param message to handle
	 */
	protected void handleAccessoryFeedback(XpressNetMessage message) {
		// Payload bytes from index 1 are read as address/data pairs; (length-2)/2 pairs are read.
		// Example: length 6 gives pairs at bytes 1-2 and 3-4. Type 0 updates accessories without
		// activate, type 1 updates accessories with activate and feedbacks, type 2 updates
		// feedbacks only, and type 3 is logged.
		int size = (message.payloadLength() - 2) / 2;
		for (int index = 1, count = 0; count < size; count++) {
			int address = message.getDataByteAt(index++);
			int data = message.getDataByteAt(index++);
			int deviceType = (data >>> 5) & 3;
			switch (deviceType) {
				case 0:
					if (hasAccessories()) {
						sendAccessory(address, data, false);
					}
					break;

				case 1:
					if (hasAccessories()) {
						sendAccessory(address, data, true);
					}
					if (hasFeedbacks()) {
						sendFunctionStates(address, data);
					}
					break;

				case 2:
					if (hasFeedbacks()) {
						sendFunctionStates(address, data);
					}
					break;

				default:
					log.fine("Unknown decoder");
			}
		}
	}

	protected final void handleVehicleCv(XpressNetMessage message, int address, int cv) {
		// A null reply counts as UNKNOWN and is reported as failure with -1.
		Opcode opcode = message != null ? message.getOpcode() : Opcode.UNKNOWN;
		switch (opcode) {
			case STATUS:
			case UNKNOWN:
				broadcastState(address, cv, -1);
				break;

			case SERVICE:
			case SERVICEX:
				handleServiceResponse(message, address);
				break;

			default:
				log.warning("Unknown message for vehicle CV");
				break;
		}
	}

	/**
	 * Handles a service mode response for an accessory CV.
	 * 
	 * @param message to handle
	 * @param address decoder address
	 * @see #sendPacketRequest(Controller, TrackPosition, ConfigurationCommand)
	 */
	protected void handleServiceCv(XpressNetMessage message, int address) {
		// Decodes the CV number like handleServiceResponse, including mapping 0 to 1024 or 256,
		// but reports the value through setFunctionValue for accessories.
		if (message.getOpcode() != Opcode.SERVICE) {
			log.warning("Unexpected message: " + message);
			return;
		}
		int response = message.getDataByteAt(1);
		if (response >= 0x14 && response <= 0x17) {
			int state = (response - 0x14) << 8;
			state += message.getDataByteAt(2);
			int data = message.getDataByteAt(3);
			if (state <= 0) {
				if (isFeatureSupported(3, 6)) {
					state = 1024;
				} else {
					state = 256;
				}
			}
			setFunctionValue(address, state, data);
		} else {
			log.warning("Unexpected service message: " + message);
		}
	}

	protected final AccessoryState3 decodeFeedback(int data) {
		AccessoryState3 state;
		// Bits 0-1 give 3 for BOTH, 2 for green, 1 for red and 0 for NONE, with red and green
		// swapped when reversedSignals is set.
		switch (data & 3) {
			case 3:
				state = AccessoryState3.BOTH;
				break;

			case 2:
				state = reversedSignals ? AccessoryState3.RED : AccessoryState3.GREEN;
				break;

			case 1:
				state = reversedSignals ? AccessoryState3.GREEN : AccessoryState3.RED;
				break;

			default:
				state = AccessoryState3.NONE;
		}
		return state;
	}

	/**
	 * Uses the same CV ranges as buildCvWrite, with read commands 0x18-0x1B from version 3.6 and
	 * 0x15 before; CVs out of range are logged and yield null.
	 */
	protected XpressNetMessage buildCvRead(int state) {
		int data;
		StringBuilder message = new StringBuilder();
		if (isFeatureSupported(3, 6)) {
			if (state < 256 || state == 1024) {
				data = 0x18;
			} else if (state < 512) {
				data = 0x19;
			} else if (state < 768) {
				data = 0x1A;
			} else if (state < 1024) {
				data = 0x1B;
			} else {
				message.append("CV ");
				message.append(state);
				message.append(" not supported (1-1024).");
				log.warning(message.toString());
				return null;
			}
		} else if (state <= 256) {
			data = 0x15;
		} else {
			message.append("CV ");
			message.append(state);
			message.append(" not supported (1-256).");
			log.warning(message.toString());
			return null;
		}
		return XpressNetMessage.build(Opcode.CV_READ, data, state & 0xff);
	}

}
