/*
 * Drives a DinaSys turntable interface: it turns position and relay commands into request frames
 * and waits for replies through DinaProtocol. Replies and unsolicited events become state updates
 * for the turntable and its relays. Relay addresses up to 63 pass through ControlRouter, address
 * 98 sends stop or reset, and address 99 sets track polarity. Positions are scaled between the
 * turntable's slot count and positionSpan. getOutput reads the version, which may change
 * positionSpan, before it replays stored states and switches events on.
 */
package app.dtc.turntable;

import app.control.AbstractController;
import app.control.PowerState;
import app.control.StreamPair;
import app.project.Version;
import app.railway.control.AccessoryState;
import app.railway.control.AddressChain;
import app.railway.control.Controller;
import app.railway.control.InterlockingService;
import app.railway.control.RelayType;
import app.railway.control.StateValue;
import app.railway.control.TaskHolder;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.util.Status;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TurntableDevice extends AbstractController implements RelayControl {
	
	private static Logger log11 = Logger.getLogger(TurntableDevice.class.getName());

	/**
	 * Highest address sent as an ordinary relay or turntable position; relays with larger
	 * addresses are handled by this class itself.
	 */
	private static final int MAX_ADDRESS = 63; //6 bits
	private static final int SPECIAL_ADDRESS = 98;
	private static final int LONG_ADDRESS = 99;

	/**
	 * Interface positions per full turn, used to scale positions; a version reply with a fourth
	 * value replaces it.
	 */
	private volatile int positionSpan = 48;
	private volatile Version version;
	
	private final DinaProtocol protocol;
	private final ControlRouter router;
	private final AtomicReference<Turntable> activeTurntable;
	/**
	 * Slot index where automatic polarity flips, read through the driver's getListener. A negative
	 * value, or one not below the slot count, switches automatic polarity off.
	 */
	private final int polarityOffset;
	/**
	 * Last polarity confirmed or reported by the interface, so updatePolarity sends only on a
	 * change.
	 */
	private final AtomicBoolean polarityInverted;

	protected TurntableDevice(StreamPair pair, TurntableDriver handler) {
		super(handler);
		handler.getHandler();
		protocol = new MessageForwarder(this, pair, handler);
		InterlockingService rs = handler.getSettings().getRouteController();
		router = new ControlRouter(rs, this);
		activeTurntable = new AtomicReference<>();
		polarityInverted = new AtomicBoolean();
		polarityOffset = handler.getListener();
	}
	
	/**
	 * Returns the cached turntable, else caches the first Turntable among the controllers;
	 * compareAndSet leaves a value stored meanwhile by another thread in place. Returns null when
	 * there is none.
	 */
	private Turntable findTurntable() {
		Turntable turntable = activeTurntable.get();
		if (turntable != null) {
			return turntable;
		}
		for (Controller device : getControllers()) {
			if (device instanceof Turntable) {
				turntable = (Turntable) device;
				activeTurntable.compareAndSet(null, turntable);
				return turntable;
			}
		}
		return turntable;
	}

	/**
	 * Replays stored states to the interface at startup. The last Turntable found becomes active,
	 * low relay addresses go through routeStatus, 98 sends stop or reset, and 99 sets polarity.
	 * Then the current status is polled.
	 */
	private void processStates() {
		for (Controller device : getControllers()) {
			if (device instanceof Turntable) {
				Turntable turntable = (Turntable) device;
				activeTurntable.set(turntable);
			} else if (device instanceof TaskHolder) {
				TaskHolder relay = (TaskHolder) device;
				AccessoryState state = (AccessoryState) relay.getState();
				int addr = relay.getAddress().getNumber();
				if (addr <= MAX_ADDRESS) {
					// Simulate remote control states
					router.routeStatus(relay, state);
				} else if (addr == SPECIAL_ADDRESS) {
					if (isActive(relay, state)) {
						sendStop(false);
					} else {
						resetDevice();
					}
				} else if (addr == LONG_ADDRESS) {
					boolean setActive = matchesState(relay, state);
					setPolarity(setActive);
				}
			}
		}
		pollStatus();
	}
	
	private boolean resetDevice() {
		return sendRequest(MessageType.RESET) != null;
	}

	/**
	 * Every request goes to target 0xC1; the result is null when DinaProtocol.request times out.
	 */
	private DtcMessage sendRequest(MessageCode type, int... params) {
		DtcMessage command = DtcMessage.create(0xC1, type, params);
		DtcMessage reply = protocol.request(command);
		return reply;
	}
	
	/**
	 * For ON_OFF relays the meaning is inverted: an inactive relay counts as active here and leads
	 * to a stop request at address 98. matchesState below keeps the plain meaning for polarity.
	 */
	private boolean isActive(TaskHolder relay, AccessoryState state) {
		return relay.getTask().isAB() ? state.isRed() : !state.isActive();
	}

	private boolean isPositionDifferent(Turntable turntable, int newPos) {
		int pos = turntable.getPosition2().getStep();
		return pos != newPos;
	}

	/**
	 * A RESET gives confirmation 0, and a STOP gives its first value, or 1 when it has none; only
	 * 1 or 2 mark relay 98 active.
	 */
	private void handleReset(DtcMessage event) {
		int confirmation;
		if (MessageType.RESET.matches(event)) {
			confirmation = 0;
		} else if (MessageType.STOP.matches(event)) {
			confirmation = event.payloadLength() > 0 ? event.getParam(0) : 1;
		} else {
			log11.warning("No halt message");
			return;
		}
		TaskHolder relay = findRelay(SPECIAL_ADDRESS, false);
		if (relay != null) {
			boolean active = confirmation == 1 || confirmation == 2;
			applyRelayState(relay, active);
		}
	}
	
	private void applyRelayState(TaskHolder relay, boolean active) {
		StateValue value;
		RelayType task = relay.getTask();
		switch (task) {
		case ON_OFF:
			// Inverted for ON_OFF to match isActive, so the relay shows INACTIVE while the
			// interface is stopped.
			value = active ? AccessoryState.INACTIVE : AccessoryState.ACTIVE;
			break;
		case A_B:
			value = active ? AccessoryState.RED : AccessoryState.GREEN;
			break;
		default:
			return;
		}
		sendToController(relay, value);
	}
	
	private void setRelayPolarity(TaskHolder relay, boolean active) {
		StateValue value;
		RelayType task = relay.getTask();
		switch (task) {
		case ON_OFF:
			value = active ? AccessoryState.ACTIVE : AccessoryState.INACTIVE;
			break;
		case A_B:
			value = active ? AccessoryState.RED : AccessoryState.GREEN;
			break;
		default:
			return;
		}
		sendToController(relay, value);
	}

	private boolean matchesState(TaskHolder relay, AccessoryState state) {
		return relay.getTask().isAB() ? state.isRed() : state.isActive();
	}
	
	private boolean sendStop(boolean active) {
		int param = active ? 1 : 2;
		return sendRequest(MessageType.STOP, param) != null;
	}

	/**
	 * Address 0 finds nothing; with isCurrent the router's current relay is checked before the
	 * scan over all controllers.
	 */
	private TaskHolder findRelay(int addr, boolean isCurrent) {
		if (addr == 0) {
			return null;
		} else if (isCurrent) {
			TaskHolder dev = router.getCurrent();
			if (dev != null) {
				AddressChain adr = dev.getAddressChain();
				if (adr != null && adr.getNumber() == addr) {
					return dev;
				}
			}
		}
		for (Controller isr : getControllers()) {
			if (isr instanceof TaskHolder) {
				AddressChain adr = isr.getAddressChain();
				if (adr != null && adr.getNumber() == addr) {
					return (TaskHolder) isr;
				}
			}
		}
		return null;
	}

	/**
	 * Decides from the slot position whether the track lies in the inverted half. With 48 slots
	 * and offset 10, halfSpan is 24, and positions below 10 or from 34 up are inverted. With
	 * offset 30, only positions 6 to 29 are inverted.
	 */
	private void updatePolarity(int position, int trackCount) {
		int offset = polarityOffset;
		if (offset < 0 || offset >= trackCount) {
			return;
		}
		int halfSpan = trackCount >> 1;
		boolean inverted = position < offset;
		boolean last;
		if (offset < halfSpan) {
			last = (position >= offset + halfSpan);
			inverted = inverted | last;
		} else {
			last = (position >= offset - halfSpan);
			inverted = inverted & last;
		}
		if (polarityInverted.get() != inverted) {
			try {
				// keeps the catch below valid for the compiler
				if (false) {
					throw new IOException();
				}
				// Relay 99 is updated only after the interface confirmed the new polarity; without
				// that relay a status message is shown instead.
				if (setPolarity(inverted)) {
					TaskHolder relay = findRelay(LONG_ADDRESS, false);
					if (relay != null) {
						setRelayPolarity(relay, inverted);
					} else {
						showMessage("Polarity: " + (inverted ? "Inverted" : "Normal"));
					}
				}
			} catch (IOException e) {
				log11.warning("Auto polarity could not be set");
				handleIOException(e);
			}
		}
	}
	
	private void handlePolarity(DtcMessage msg) {
		if (msg.payloadLength() == 0) {
			return;
		}
		// Any non-zero first value means inverted; the stored flag is updated so updatePolarity
		// does not send the same polarity again.
		boolean inverted = msg.getParam(0) != 0;
		polarityInverted.set(inverted);
		TaskHolder relay = findRelay(LONG_ADDRESS, false);
		if (relay != null) {
			setRelayPolarity(relay, inverted);
		}
	}
	
	private boolean setPolarity(boolean inverted) {
		int polarity = inverted ? 1 : 0;
		if (sendRequest(MessageType.POLARITY, polarity) == null) {
			log11.warning("Could not set polarity to " + (inverted ? "Inverted" : "Normal"));
			return false;
		}
		polarityInverted.set(inverted);
		return true;
	}
	
	/**
	 * Handles STATUS replies and CHANGE events: the first value is the mode and the second the
	 * 1-based interface position.
	 */
	private void handleStatus(DtcMessage event) {
		boolean isChange = MessageType.CHANGE.matches(event);
		if (!isChange && !MessageType.STATUS.matches(event)) {
			if (log11.isLoggable(Level.WARNING)) {
				log11.warning("Wrong message type: " + event);
			}
			return;
		}
		int len = event.payloadLength();
		if (len < 2) {
			log11.warning("Status message to small: " + len);
			return;
		}
		Turntable turntable = findTurntable();
		if (turntable == null) {
			log11.warning("No turntable assigned");
			return;
		}
		int mode = event.getParam(0); //0=End state, 1 Moving clock wise, 2=Moving counter clock wise, 3=Emergency stop
		int dtcpos = event.getParam(1);
		if (dtcpos <= 0) {
			log11.info("Position 0 returned");
			return;
		}
		int ttSpan = turntable.getSpec().getSlotCount();
		// Scales the 1-based interface position to a slot: with 24 slots and positionSpan 48,
		// interface position 25 becomes (24 * 24) / 48 = 12.
		int newPos = ((dtcpos - 1) * ttSpan)/ positionSpan;
		if (log11.isLoggable(Level.FINER)) {
			log11.finer("Turntable position=" + dtcpos + ", status=" + mode);
		}
		switch (mode) {
		case 0:
			// End state keeps the turntable's stored direction; moving states report only a
			// changed slot, through unbind.
			sendToController(turntable, TurntablePosition.of(newPos, turntable.getState().isClockwise()));
			log11.fine("Turntable reached end state");
			break;
		case 1:
			if (isPositionDifferent(turntable, newPos)) {
				TurntablePosition ttp = TurntablePosition.of(newPos, true);
				unbind(turntable, ttp);
			}
			break;
		case 2:
			if (isPositionDifferent(turntable, newPos)) {
				TurntablePosition ttp = TurntablePosition.of(newPos, false);
				unbind(turntable, ttp);
			}
			break;
		case 3:
			TaskHolder relay = findRelay(SPECIAL_ADDRESS, false);
			if (relay != null) {
				applyRelayState(relay, true);
			} else {
				showMessage(turntable.getName() + ": Turntable emergency break");
			}
			log11.warning("Turntable emergency break");
			break;
		default:
		}
		// Runs for every mode, so polarity follows the turntable while it moves as well as when it
		// stops.
		updatePolarity(newPos, ttSpan);
		// A change event may carry the address of the selected relay as third parameter
		if (len >= 3 && isChange) {
			int addr = event.getParam(2);
			TaskHolder relay = findRelay(addr, true);
			router.select(relay);
		}
	}
	
	/**
	 * A true flag sends direction value 1 and false sends 2; callers pass the position's clockwise
	 * flag.
	 */
	private boolean turnTo(int newPos, boolean calibrate) {
		int dir = calibrate ? 1 : 2;
		if (log11.isLoggable(Level.FINE)) {
			log11.fine("Turn to position=" + newPos + ", status=" + dir);
		}
		if (sendRequest(MessageType.TURN, dir, newPos, 0) == null) {
			log11.warning("Could not write turntable message to interface ");
			return false;
		}
		return true;
	}
	
	private void handleVersion(DtcMessage event) {
		if (!MessageType.VERSION.matches(event)) {
			if (log11.isLoggable(Level.WARNING)) {
				log11.warning("Wrong message received for version request: " + event);
			}
			return;
		}
		// The first three values form the firmware version; an optional fourth sets positionSpan
		// for later position scaling.
		int len = event.payloadLength();
		if (len < 3) {
			log11.warning("Version message to small: " + len);
			return;
		}
		version = Version.of(event.getParam(0), event.getParam(1), event.getParam(2));
		logFirmware();
		if (log11.isLoggable(Level.CONFIG)) {
			log11.config("DTC version: " + version.toTagString());
		}
		if (len > 3) {
			positionSpan = event.getParam(3);
		}
	}

	private void showMessage(String msg) {
		dispatchEvent(Status.of(msg, 5));
	}
	
	@Override
	public void flush() {
		// Only a confirmed reset reports power GO.
		if (resetDevice()){
			dispatch(PowerState.GO);
		}
	}

	@Override
	protected void initializeDevices() {
		protocol.closeOnce();
	}

	public void pollStatus() {
		DtcMessage resp = sendRequest(MessageType.STATUS);
		if (resp != null) {
			handleStatus(resp);
		}
	}
	
	public void pollVersion() {
		DtcMessage resp = sendRequest(MessageType.VERSION);
		if (resp != null) {
			handleVersion(resp);
		}
	}
	
	void logFirmware() {
		Version vers = version;
		StringBuilder sb = new StringBuilder(32);
		sb.append("Firmware=");
		if (vers != null) {
			vers.appendTo(sb, "");
		}
		sendText(sb.toString());
	}

	@Override
	public void setTimeout(int timeout) {
	}

	/**
	 * Dispatches incoming frames by code; codes without a handler, EVENTS_ON and EVENTS_OFF among
	 * them, are only logged.
	 */
	void handleEvent(DtcMessage msg) {
		MessageType type = MessageType.fromCode(msg.getCode());
		switch (type) {
		case CHANGE:
		case STATUS:
			handleStatus(msg);
			break;
		case POLARITY:
			handlePolarity(msg);
			break;
		case RESET:
		case STOP:
			handleReset(msg);
			break;
		case VERSION:
			handleVersion(msg);
			break;
		default:
			log11.warning("Unknown event: " + msg);
			break;
		}
	}
	
	@Override
	public void sendPacket(Controller device) {
		if (device instanceof Turntable) {
			pollStatus();
		} else if (device instanceof TaskHolder) {
			//We do nothing here. Only on request we send information
		}
	}

	@Override
	public void sendPacketWithData(Controller device, StateValue data) {
		AddressChain adr = device.getAddressChain();
		// Only items without an address get the state echoed at once; addressed items are left
		// unchanged here.
		if (adr == null || adr.isZero()) {
			sendToController(device, data);
		}
	}
	
	@Override
	public void sendPacketWithDataAndRetry(Controller device, StateValue data, int offset) {
		int addr;
		AddressChain adr = device.getAddressChain();
		if (adr == null) {
			addr = 0;
		} else {
			addr = adr.getNumber();
		}
		// Items without an address get their state removed, and nothing is sent.
		if (addr == 0) {
			removeFromController(device, data);
			return;
		}
		if (device instanceof Turntable) {
			Turntable turntable = (Turntable) device;
			TurntablePosition pos = (TurntablePosition) data;
			int trackCount = turntable.getSpec().getSlotCount();
			// Inverse of the scaling in handleStatus: slot 12 of 24 with positionSpan 48 becomes
			// 12 * 48 / 24 + 1 = 25. Results above 63 are not sent.
			int newPos = ((pos.getStep() * positionSpan) / trackCount) + 1;
			activeTurntable.set(turntable);
			if (newPos <= MAX_ADDRESS) {
				removeFromController(turntable, pos);
				turnTo(newPos, pos.isClockwise());
			}
		} else if (device instanceof TaskHolder) {
			TaskHolder relay = (TaskHolder) device;
			AccessoryState state = (AccessoryState) data;
			// Addresses above 63 are handled here, and the state is echoed only if the interface
			// confirmed it; addresses 64 to 97 are never confirmed.
			if (addr > MAX_ADDRESS) {
				removeFromController(relay, state);
				boolean ok = false;
				switch (addr) {
				case SPECIAL_ADDRESS:
					ok = isActive(relay, state) ? sendStop(true) : resetDevice();
					break;
				case LONG_ADDRESS:
					boolean setActive = matchesState(relay, state);
					ok = setPolarity(setActive);
					break;
				default:
					ok = false; 
				}
				if (ok) {
					sendToController(relay, state);
				}
			} else {
				// The offset becomes the router's wait in milliseconds after it switches off the
				// previous relay.
				router.routeEvent(relay, state, offset);
			}
		}
	}

	@Override
	public void getOutput() throws IOException {
		// Startup order matters: stale input is dropped, then the version is read first because it
		// may change positionSpan, which status scaling uses. Stored states are replayed, events
		// are switched on, and a reset ends the sequence.
		sleep(0);
		protocol.flushInput();
		sleep(20);
		pollVersion();
		sleep(40);
		if (hasAccessories()) {
			processStates();
		}
		sleep(80);
		sendRequest(MessageType.EVENTS_ON);
		sleep(100);
		flush();
	}

	@Override
	public boolean setRelay(int addr) {
		// Sends RELAY with the value 1 and the address; address 0 is logged as a deactivation.
		DtcMessage resp = sendRequest(MessageType.RELAY, 1, addr);
		if (resp == null) {
			if (log11.isLoggable(Level.WARNING)) {
				log11.warning(addr == 0 ? "Could not deactivate relay" : "Could not activate relay " + addr);
			}
			return false;
		}
		return true;
	}

	@Override
	public void close() throws IOException {
		// Events are switched off through the open stream before the base class close runs.
		sendRequest(MessageType.EVENTS_OFF);
		super.close();
	}

	@Override
	public void stop() {
		// Sends STOP with value 2; only a confirmed stop reports power STOP.
		if (sendStop(false)) {
			dispatch(PowerState.STOP);
		}
	}
}
