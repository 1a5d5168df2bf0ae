/*
 * Turns decoder-level traffic and layout commands into locomotive and accessory state, and leaves
 * the actual interface writes to abstract or overridable hooks. Incoming DCC packets are split by
 * instruction group in decodePacket and become function-bit or accessory-aspect updates for every
 * vehicle or controller bound to the packet's address. Function bits are placed into a
 * locomotive's speed profile from its address chain: the primary address covers the first
 * min(flag, resolved count) positions, and each further address covers a block of min(steps,
 * resolved count) positions, shaped by the skip mode. Accessory commands go onto a task queue that
 * dispatch pauses or resumes with the power state, that clearQueue shuts down and that flushQueue
 * drains. getOutput runs startup in a fixed order and reports progress between the stages.
 */
package app.control;

import dcc.packet.DccPacket;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.ChainNode;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.control.DeviceUtils;
import app.railway.control.Direction;
import app.railway.control.FunctionNode;
import app.railway.control.InterfaceOption;
import app.railway.control.Locomotive;
import app.railway.control.NoState;
import app.railway.control.OutputValue;
import app.railway.control.Reservation;
import app.railway.control.StateHolder;
import app.railway.control.StateValue;
import app.railway.control.VehicleControl;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import app.queue.TaskQueueGroup;
import app.util.ImmutableSet;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * S is the per-command accessory state that createAccessoryState builds and writeAccessory
 * consumes; the same S instance is reused for the ON and OFF writes of one pulse.
 */
public abstract class AbstractDecoderController<S extends SessionMarker> extends AbstractController {

	private static Logger LOG = Logger.getLogger(AbstractDecoderController.class.getName());

	/**
	 * Global upper bound on decoder addresses; isFunctionInRange checks it together with the
	 * decoder's own maximum.
	 */
	protected final int maxAddress;
	/**
	 * Exclusive bound for accessory addresses: isAddressAllowed rejects any address at or above
	 * it.
	 */
	protected final int interfaceMaxAddress;
	/**
	 * Paused by dispatch while power reports a stop, drained by flushQueue and shut down by
	 * clearQueue, which getInput and close call.
	 */
	protected final TaskQueueGroup accessoryQueue;

	protected AbstractDecoderController(DecoderController controller, int maxAddress, int interfaceMaxAddress) {
		super(controller);
		this.maxAddress = maxAddress;
		this.interfaceMaxAddress = interfaceMaxAddress;
		this.accessoryQueue = new TaskQueueGroup("Accessory Queue", 4);
	}

	/**
	 * Writes the inactive state with a zero duration. An IOException is logged and handed to
	 * handleIOException, and the write counts as FAILED, so chain senders stop there.
	 */
	private Outcome sendAccessoryOff(Address2 ch, Controller ctrl) {
		try {
			return writeAccessory(createAccessoryState(ch, 0, ctrl), false);
		} catch (IOException e) {
			LOG.severe("Could not write (OFF) accessory on address " + ch.getNumber());
			handleIOException(e);
			return Outcome.FAILED;
		}
	}

	private Outcome sendAccessoryPulse(Address2 ch, int millis, Controller ctrl) {
		S cs = createAccessoryState(ch, millis, ctrl);
		Outcome result;
		try {
			result = writeAccessory(cs, true);
		} catch (IOException e2) {
			LOG.severe("Could not write (ON) accessory on address " + ch);
			handleIOException(e2);
			result = Outcome.FAILED;
		}
		// A NOTIFIED result or a zero duration skips the OFF write. Otherwise the OFF result
		// replaces the ON result, unless the ON write failed.
		if (result != Outcome.NOTIFIED && millis > 0) {
			// The caller's thread blocks for the pulse length. For example, with millis 200, an ON
			// result of SUCCEEDED and an OFF result of NOTIFIED, the method returns NOTIFIED; if
			// ON failed, FAILED is kept whatever OFF returns.
			sleep(millis);
			try {
				Outcome off = writeAccessory(cs, false);
				if (result != Outcome.FAILED) {
					result = off;
				}
			} catch (IOException e3) {
				LOG.severe("Could not write (OFF) accessory on address " + ch);
				handleIOException(e3);
				result = Outcome.FAILED;
			}
		}
		return result;
	}

	private void handleAccessoryPacket(DccPacket pkt) {
		int address;
		int activate;

		// A clear bit 7 in the second byte marks an extended accessory packet, which is only
		// logged. In a basic packet, bit 3 is the active flag and bit 0 chooses GREEN over RED.
		// For example, 0x89 gives basic, active, GREEN.
		activate = pkt.getUnsignedByte(1);
		boolean extended = (activate & 0x80) == 0;
		address = pkt.getAddress();
		if (extended) {
			int aspect = pkt.getUnsignedByte(2);

			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("DCC Extended Accessory: address=" + address + ", aspect=" + aspect);
			}
		} else {
			boolean active = (activate & 8) != 0;

			// The DCC protocol filters out controllers bound to other protocols, and a null
			// reservation means nothing is attached.
			applyAccessoryAspect(address, ((activate & 1) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED), DecoderProtocol.DCC, active, null);
		}
	}

	// parse function packet
	private void handleFunctionPacket(DccPacket pktThis) {
		int address;
		int functionBits;
		int off;
		boolean isSet;

		// off indexes the instruction byte that follows the address bytes.
		off = pktThis.byteLength();
		// Only the low five bits select the form. Values 0 and 29 fall through to the
		// single-function path, 30 and 31 pass the next byte on as eight functions starting at 13
		// or 21, and any other value is ignored.
		switch (pktThis.getUnsignedByte(off) & 0x1f) {
		case 0:
		case 29:
			break;
		case 30: // 8 function bits starting at function 13
			sendFunctionBits(pktThis.getAddress(), pktThis.getUnsignedByte(off + 1), 8, 13);
			return;
		case 31: // 8 function bits starting at function 21
			sendFunctionBits(pktThis.getAddress(), pktThis.getUnsignedByte(off + 1), 8, 21);
			return;
		default:
			return;
		}
		address = pktThis.getAddress();
		functionBits = pktThis.getUnsignedByte(off + 1);
		// The data byte's top bit is the on/off flag and its low seven bits are the function
		// number. An optional further byte adds higher bits shifted left by seven. For example,
		// 0x85 with no extra byte gives isSet true and function 5.
		isSet = (functionBits & 0x80) != 0;
		functionBits = functionBits & 0x7f;
		off += 2;
		if (off < pktThis.count()) {
			functionBits |= pktThis.getUnsignedByte(off) << 7;
		}
		// A nonzero number is written as one function, with the packet address as cnt and the
		// number as ptr. Zero instead clears 64 function bits starting at position 1.
		if (functionBits != 0) {
			writeFunctionsForCollection(this.getVehiclesAt(address), address, functionBits, isSet);
			return;
		}
		sendFunctionBits(pktThis.getAddress(), 0L, 64, 1);
	}

	@Override
	public void flush() throws IOException {
		// Power is switched through dispatch so that the accessory queue's pause flag follows the
		// new state.
		dispatch(PowerState.GO);
		if (LOG.isLoggable(Level.CONFIG)) {
			LOG.config(getLayout().getName() + " -> GO");
		}
	}

	final void raisePriority() {
		sleep(25);
	}

	protected void updateAccessories() throws IOException {
		// An explicit initialisation option wins. Accessories are only read back when the
		// interface has the ACCESSORIES feature; otherwise this stage does nothing.
		if (isAllowed(InterfaceOption.INIT_ACCESSORIES)) {
			initAccessories();
			return;
		}
		if (hasFeature(ControlType.ACCESSORIES)) {
			readAllAccessories();
		}
	}

	protected abstract void initLocomotives() throws IOException;

	protected abstract void initFeedbacks() throws IOException;

	protected void afterStart() {
		// hook
	}

	protected void updateVehicles() throws IOException {
		// Vehicles are initialised either when the option asks for it or when the interface cannot
		// report vehicle state; otherwise the current state is read.
		if (isAllowed(InterfaceOption.INIT_VEHICLES) || !hasFeature(ControlType.VEHICLES)) {
			initAllVehicles();
			return;
		}
		readAllVehicles(false);
	}

	protected void clearQueue() {
		this.accessoryQueue.shutdown();
	}

	protected void flushQueue() {
		final int count = this.accessoryQueue.size();
		if (count > 0) {
			// The listener receives the task count taken before draining, and an empty queue is
			// never drained.
			this.accessoryQueue.drain(new OwnerListener(this, count));
		}
	}

	protected int getSpeedStepLimit(ProtocolAddress locoAddr, int step) {
		// Steps below 2 map to speed 0. Function-capable addresses convert with 14 steps, and all
		// others use their address number as the step count.
		if (step < 2) {
			return 0;
		}
		return SpeedStepConverter.stepToSpeed(step, SpeedStepConverter.isFunctionCapable(locoAddr) ? 14 : locoAddr.getNumber());
	}

	/**
	 * The default returns null and writeAccessory returns FAILED, so without overrides every pulse
	 * and OFF write in a chain fails.
	 */
	protected S createAccessoryState(Address2 ch, int secs, Controller ctrl) {
		return null;
	}

	protected Outcome writeAccessory(S cs, boolean active) throws IOException {
		return Outcome.FAILED;
	}

	@Override
	public final void getInput() throws IOException {
		// Pending accessory tasks are shut down before input is re-read, so none of them runs
		// against the state being replaced.
		clearQueue();
		super.getInput();
	}

	protected void applyToAccessories(int adr, int cnt, boolean active) {
		Controller ctrl;
		StateValue sv;

		// Visits every route node for the address in both aspects and acts only on StateHolder
		// controllers, whose mapping turns cnt into a state. An active command removes that state,
		// while an inactive one applies it unless the controller is busy.
		for (ChainNode node = getTrackRoute(adr, AccessoryState3.BOTH); node != null; node = (FunctionNode) node.getNext()) {
			ctrl = (Controller) node.getItem();
			if (ctrl instanceof StateHolder) {
				sv = ((StateHolder) ctrl).getStateMapping().getStateFor(cnt);
				if (sv.isValid()) {
					if (active) {
						removeFromController(ctrl, sv);
					} else if (!ctrl.isBusy()) {
						sendToController(ctrl, sv);
					}
				}
			}
		}
	}

	protected final void sendFunctionBits(int locoAdr, long functionBits, int num, int ptr) {
		// Each vehicle bound to the address gets the same num bits merged at position ptr.
		for (Locomotive loc : getVehiclesAt(locoAdr)) {
			writeFunctionsAt(loc, functionBits, num, ptr);
		}
	}

	protected void applyAccessoryAspect(int adr, AccessoryState3 state, DecoderProtocol protocol, boolean active, Reservation res) {
		Controller ctrl;
		StateValue sv;

		for (ChainNode node = getTrackRoute(adr, state); node != null; node = (FunctionNode) node.getNext()) {
			ctrl = (Controller) node.getItem();
			// A default protocol matches every controller, and any other protocol only matches
			// controllers bound to it. The reservation is attached to every matching controller,
			// even when no state resolves.
			if (protocol.isDefault() || getProtocolFor(ctrl) == protocol) {
				sv = ctrl.resolveState(adr, state, active);
				if (sv != NoState.NO) {
					if (active) {
						removeFromController(ctrl, sv);
					} else if (!ctrl.isBusy()) {
						sendToController(ctrl, sv);
					}
				}
				if (res != null) {
					attachControl(ctrl, res);
				}
			}
		}
	}

	protected final void enqueue(int cnt, Runnable task) {
		// Only positive addresses ask getDelay for a delay; the default getDelay returns 0, so
		// tasks post immediately.
		int millis = (cnt > 0) ? getDelay(cnt) : 0;

		this.accessoryQueue.post(millis, task);
	}

	@Override
	public final void dispatch(PowerState state) {
		// The pause flag is set before the superclass handles the power change.
		this.accessoryQueue.setPaused(state.isStop());
		super.dispatch(state);
	}

	protected final void sendToProtocol(VehicleInfo vi, ProtocolAddress pa) {
		Locomotive loc;
		Protocol locProt;
		Protocol thisProt;
		Collection<? extends Locomotive> locos = getVehiclesAt(vi.getIb());

		thisProt = pa.getProtocol();
		// NONE writes to every vehicle at the address. Otherwise, a vehicle on a different known
		// protocol is skipped, and a vehicle whose protocol is unknown takes on this address model
		// (when the types allow it) and is then written.
		if (thisProt == Protocol.NONE) {
			for (Iterator<? extends Locomotive> it = locos.iterator(); it.hasNext();) {
				writeLocState(it.next(), vi);
			}
			return;
		}
		for (Iterator<? extends Locomotive> it = locos.iterator(); it.hasNext();) {
			loc = it.next();
			locProt = loc.getController().getProtocol();
			if (locProt != thisProt) {
				if (locProt.isKnown()) {
					continue;
				}
				if (pa instanceof train.net.protocol.Address addr && loc instanceof VehicleControl vc) {
					vc.setModel(addr);
				}
			}
			writeLocState(loc, vi);
		}
	}

	protected final void sendByProtocol(VehicleInfo vi, Protocol protocol) {
		Locomotive loc;

		Collection<? extends Locomotive> locos = this.getVehiclesAt(vi.getIb());
		// Unlike sendToProtocol, vehicles whose protocol differs are never adapted; they are
		// simply skipped.
		if (protocol == Protocol.NONE) {
			for (Iterator<? extends Locomotive> it = locos.iterator(); it.hasNext();) {
				writeLocState(it.next(), vi);
			}
		} else {
			for (Iterator<? extends Locomotive> it = locos.iterator(); it.hasNext();) {
				loc = it.next();
				if (loc.getController().getProtocol() == protocol) {
					writeLocState(loc, vi);
				}
			}
		}
	}

	protected final void decodePacket(DccPacket pkt) {
		if (pkt.isBinaryFrame()) {	// accessory packet
			handleAccessoryPacket(pkt);
			return;
		}

		int off = pkt.byteLength();
		int b = pkt.getUnsignedByte(off);

		// The top three bits of the instruction byte select the group. Group 4 writes its low four
		// bits at position 1. Group 5 writes them at 9 when bit 4 is clear and at 5 when it is
		// set; for example, 0xB3 writes bits 0x3 at 5. Group 6 uses the expanded function format,
		// and the other groups are only logged.
		switch (b >>> 5) {
		case 0:
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Decoder control: " + pkt);
			}
			break;
		case 1:
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Advanced operation: " + pkt);
			}
			break;
		case 2:
		case 3:
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("Speed and direction: " + pkt);
			}
			break;
		case 4:
			sendFunctionBits(pkt.getAddress(), b & 0x0f, 4, 1);
			break;
		case 5:
			sendFunctionBits(pkt.getAddress(), b & 0x0f, 4, (b & 0x10) == 0 ? 9 : 5);
			break;
		case 6:
			handleFunctionPacket(pkt);
			break;
		case 7: // CV read/write
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("CV access: " + pkt);
			}
			break;
		default:
			break;
		}
	}

	protected final void writeFunction(Locomotive loc, int cnt, int ptr, boolean isSet) {
		// fpos is the packet address's position in the vehicle's address chain. Position 0 writes
		// ptr directly, but only below the primary block size flg. A later position k maps to a
		// block starting at flg + (k-1) * num.
		int fpos = loc.getAssignment().indexOf(cnt);
		ProtocolAddress ad = loc.getController();
		int numberOfSteps = resolveCount(ad);
		int flg = Math.min(ad.getFlag(), numberOfSteps);

		if (fpos == 0) {
			if (ptr < flg) {
				setItemFlag(loc, ptr, isSet);
			}
		} else if (fpos > 0) {
			int num = Math.min(ad.getSteps(), numberOfSteps);
			int start = flg + (fpos - 1) * num;

			// With flag 5, steps 4 and fpos 2, start is 9. NORMAL writes ptr 2 at 11. FIRST_LAST
			// writes ptr 2 at 10 and sends ptr 0 to the block's last slot, 12. SKIP_FIRST ignores
			// ptr 0, and any other mode writes nothing.
			switch (ad.getSkipMode()) {
				case NORMAL -> ptr = start + ptr;
				case FIRST_LAST -> {
					if (ptr > 0) {
						ptr = start + ptr - 1;
					} else {
						ptr = start + num - 1;
					}
				}
				case SKIP_FIRST -> {
					if (ptr > 0) {
						ptr = start + ptr - 1;
					} else {
						return;
					}
				}
				default -> {
					return;
				}
			}
			setItemFlag(loc, ptr, isSet);
		}
	}

	protected final void writeFunctionStates(Locomotive loc, int cnt, long states) {
		ProtocolAddress ad = loc.getController();
		int numberOfSteps = resolveCount(ad);
		int num = Math.min(ad.getSteps(), numberOfSteps);
		int start;

		if (num > 0) {
			// cnt is the zero-based index of the secondary block, which is why callers pass
			// position minus one. SKIP_FIRST drops bit 0, FIRST_LAST rotates the bits across num
			// positions, and a block size of 0 writes nothing.
			start = Math.min(ad.getFlag(), numberOfSteps) + cnt * num;
			ProtocolAddress.AddressSkipMode skm = ad.getSkipMode();
			if (skm.isSkipFirst()) {
				states = states >>> 1;
			} else if (skm.isFirstLast()) {
				states = ProtocolAddress.AddressSkipMode.rotateLong(states, num);
			}
			writeFunctionsAt(loc, states, num, start);
		}
	}

	protected final void writeFunctionStatesRange(Locomotive loc, int cnt, long states, int num, int offset) {
		ProtocolAddress ad = loc.getController();
		int numberOfSteps = resolveCount(ad);
		int cfp = Math.min(ad.getSteps(), numberOfSteps);

		if (cfp > 0) {
			int start = Math.min(ad.getFlag(), numberOfSteps);
			start += cnt * cfp + offset;
			ProtocolAddress.AddressSkipMode skm = ad.getSkipMode();
			// Under SKIP_FIRST, a range at the block start loses its first bit and shrinks by one,
			// while a later range moves back one slot to stay aligned.
			if (skm.isSkipFirst()) {
				if (offset == 0) {
					states = states >>> 1;
					num--;
				} else {
					start--;
				}
			} else if (offset == 0 && skm.isFirstLast()) {
				boolean tail = (states & 1) != 0;
				if (num > 1) {
					writeFunctionsAt(loc, states >>> 1, num - 1, start);
				}
				setItemFlag(loc, start + cfp - 1, tail);
				return;
			}
			writeFunctionsAt(loc, states, num, start);
		}
	}

	@Override
	public void cancelMessageAt(Locomotive loc, int index) {
		// Each of these overrides wraps its arguments in a LocSpeedInfo and runs dispatchLoco on
		// the calling thread, where write failures are logged rather than thrown.
		dispatchLoco(LocSpeedInfo.create(loc, index));
	}

	@Override
	public void cancelMessageFor(Locomotive loc, Direction dir) throws IOException {
		dispatchLoco(LocSpeedInfo.createForDirection(loc, dir));
	}

	@Override
	public void sendMessageWithCount(Locomotive loc, int step, Direction dir) {
		dispatchLoco(LocSpeedInfo.createWithDirection(loc, step, dir));
	}

	protected final void writeFunctions(Locomotive loc, long states) {
		ProtocolAddress ad = loc.getController();
		int numberOfSteps = resolveCount(ad);
		// The primary address owns positions 0 up to min(flag, resolved count); a size of 0 writes
		// nothing.
		int cnt = Math.min(ad.getFlag(), numberOfSteps);

		if (cnt > 0) {
			writeFunctionsAt(loc, states, cnt, 0);
		}
	}

	protected final void writeFunctionsAt(Locomotive loc, long states, int num, int ptr) {
		// The num bits are merged into a copy of the profile obtained from withBits, and the
		// result is stored as the item position.
		setItemPosition(loc, loc.getSpeedProfile().withBits(states, num, ptr));
	}

	protected final void writeLocState(Locomotive loc, VehicleInfo vi) {
		long upd;
		Address adr = loc.getAssignment();
		ProtocolAddress ad;
		int val, index = adr.indexOf(vi.getIb());
		BitVector state = vi.getDetail();

		// Only the primary address carries speed, and only for vehicles with isReversed set. A
		// reverse message first converts its value through getSpeedStepLimit, and toSpeedStep then
		// applies the half-step doubling.
		if (index == 0) {
			if (loc.isReversed()) {
				val = vi.getSpeed();
				setItemValueMode(loc, toSpeedStep(loc, vi.isReverse() ? getSpeedStepLimit(loc.getController(), val) : val), vi.getDirection());
			}
			// When the assignment reports itself last, the whole detail vector is stored.
			// Otherwise only the primary block's bits are taken, so later blocks keep the values
			// their own addresses wrote.
			if (adr.isLast()) {
				setItemPosition(loc, state);
			} else {
				ad = loc.getController();
				int numberOfSteps = resolveCount(ad);
				val = Math.min(ad.getFlag(), numberOfSteps);
				writeFunctionsAt(loc, state.getBits(0, val), val, 0);	// first chunk only
			}
		} else if (index > 0) {
			ad = loc.getController();
			int numberOfSteps = resolveCount(ad);
			int num = Math.min(ad.getSteps(), numberOfSteps);
			int start;

			if (num > 0) {
				start = Math.min(ad.getFlag(), numberOfSteps);
				start += (index - 1) * num;
				ProtocolAddress.AddressSkipMode skm = ad.getSkipMode();
				// Under SKIP_FIRST the block is read from bit 1, so the incoming bit 0 is ignored.
				if (skm.isSkipFirst()) {
					upd = state.getBits(1, num);
				} else {
					upd = state.getBits(0, num);
					if (skm.isFirstLast()) {
						upd = ProtocolAddress.AddressSkipMode.rotateLong(upd, num);
					}
				}
				writeFunctionsAt(loc, upd, num, start);
			}
		}
	}

	@Override
	public void sendMessageWithFlag(Locomotive loc, int fct, boolean flag) throws IOException {
		// A single function change is sent as the full profile with one bit changed.
		sendMessageWithHandler(loc, loc.getSpeedProfile().withBit(fct, flag));
	}

	@Override
	public void sendPacketWithOptions(Controller ctrl, Reservation res) {
		// hook
	}

	@Override
	public void sendPacketWithData(Controller ctrl, StateValue sv) {
		// Without an address chain the state is applied directly unless the controller is busy.
		// With a chain, the task is queued only if the chain number passes isAddressAllowed, and
		// its delay comes from getDelay.
		AddressChain chain = ctrl.addressChainFor(sv);

		if (chain == null) {
			if (!ctrl.isBusy()) {
				sendToController(ctrl, sv);
			}
		} else {
			int ia = chain.getNumber();
			if (isAddressAllowed(ia, ctrl, sv)) {
				enqueue(ia, new EndSwitchTask(this, ctrl, sv, chain, ia));
			}
		}
	}

	@Override
	public void sendPacketWithDataAndRetry(Controller ctrl, StateValue sv, int retry) {
		int maxSize = ctrl.getDeviceType().getChannels();

		// Controllers with more than two channels use their whole address chain and an aspect
		// task. Smaller ones use the chain for the requested state and a key task.
		if (maxSize > 2) {
			AddressChain chain = ctrl.getAddressChain();
			// A missing or zero chain is handled locally: the state is removed, then applied again
			// unless the controller is busy. In the two-channel branch this also requires retry to
			// be nonzero.
			if (chain == null || chain.isZero()) {
				removeFromController(ctrl, sv);
				if (!ctrl.isBusy()) {
					sendToController(ctrl, sv);
				}
			} else {
				int ia = chain.getNumber();
				if (isAddressAllowed(ia, ctrl, sv)) {
					enqueue(ia, new AspectTask(this, ctrl, sv, chain, maxSize, ia));
				}
			}
		} else {
			AddressChain chain = ctrl.addressChainFor(sv);
			if (chain == null || chain.isZero()) {
				removeFromController(ctrl, sv);
				if (retry != 0 && !ctrl.isBusy()) {
					sendToController(ctrl, sv);
				}
			} else {
				int ia = chain.getNumber();
				if (isAddressAllowed(ia, ctrl, sv)) {
					enqueue(ia, new KeyTask(this, ctrl, sv, chain, retry));
				}
			}
		}
	}

	protected final void writeFunctionsForAll(ImmutableSet<? extends Locomotive> locos, int addr, long states) {
		int cnt;

		for (Locomotive loc : locos) {
			// Every vehicle's assignment is searched for addr. Vehicles that do not contain it get
			// a negative index and are skipped.
			cnt = loc.getAssignment().indexOf(addr);
			if (cnt == 0) {
				writeFunctions(loc, states);
			} else if (cnt > 0) {
				writeFunctionStates(loc, cnt - 1, states);
			}
		}
	}

	protected final void writeFunctionsForAllRange(ImmutableSet<? extends Locomotive> locos, int addr, long states, int num, int offset) {
		int cnt;

		for (Locomotive loc : locos) {
			cnt = loc.getAssignment().indexOf(addr);
			if (cnt == 0) {
				// On the primary address, num and offset are used as absolute positions, with no
				// flag or skip-mode adjustment.
				writeFunctionsAt(loc, states, num, offset);
			} else if (cnt > 0) {
				writeFunctionStatesRange(loc, cnt - 1, states, num, offset);
			}
		}
	}

	protected final void writeFunctionsForCollection(Collection<? extends Locomotive> locos, int addr, int fct, boolean isSet) {
		for (Locomotive loc : locos) {
			// addr becomes writeFunction's cnt and fct becomes its ptr.
			writeFunction(loc, addr, fct, isSet);
		}
	}

	final boolean isAddressAllowed(int num, Controller ctrl, StateValue sv) {
		// For example, with interfaceMaxAddress 256, address 255 passes and 256 is rejected with a
		// warning.
		if (num < this.interfaceMaxAddress) {
			return true;
		}
		if (LOG.isLoggable(Level.WARNING)) {
			LOG.warning("Accessory '" + ctrl.getName() + "' cannot be set to " + sv + " by interface ");
		}
		return false;
	}

	protected boolean canSetSpeed(LocSpeedInfo msg) throws IOException {
		return true;
	}

	/**
	 * @param msg is the source message
	 * @param value is the speed step
	 * @return true if all ok.
	 */
	protected abstract boolean setSpeedStep(LocSpeedInfo msg, int value) throws IOException;

	protected abstract boolean setFunctionGroup(Locomotive loc, int grp, BitVector vec, int ptr) throws IOException;

	protected final boolean isSameProtocol(ProtocolAddress ad1, ProtocolAddress ad2) {
		// Identical objects always match. Otherwise ad1 must be a train.net.protocol.Address with
		// the same protocol; ad2's type is not checked.
		if (ad1 == ad2) {
			return true;
		}
		return (ad1 instanceof train.net.protocol.Address) && ad1.getProtocol() == ad2.getProtocol();
	}

	/**
	 * The default returns false, so writeAspects stops at its first step.
	 */
	protected boolean setAccessoryBits(Controller ctrl, int adr, int state) throws IOException {
		return false;
	}

	protected boolean sendAccessoryChain(Controller ctrl, StateValue sv, AddressChain chain) {
		boolean delayed = true;
		Address2 address;
		Outcome result;

		// Each address is sent OFF in order, and a disallowed address or a FAILED result stops the
		// loop, with earlier addresses already written. The result is true only if every address
		// returned SUCCEEDED while the controller was not busy; any other outcome clears it.
		while (chain != null) {
			address = chain.getAddress();
			if (!isAddressAllowed(address.getNumber(), ctrl, sv)) {
				return false;
			}

			result = sendAccessoryOff(address, ctrl);

			if (result == Outcome.FAILED) {
				return false;
			} else if (result == Outcome.SUCCEEDED) {
				if (ctrl.isBusy()) {
					delayed = false;
				}
				propagateToSiblings(ctrl, address);
			} else {
				delayed = false;
			}
			chain = chain.getNext();
		}
		return delayed;
	}

	protected final boolean writeAspects(Controller ctrl, StateValue sv, AddressChain chain, int bits) {
		int val, num, ia;

		// Each output value is split by bits: the quotient picks the chain position and the
		// remainder is the state. For example, with bits 2, value 5 sends state 1 to the address
		// at position 2. The first failure aborts the remaining steps.
		for (OutputValue step : DeviceUtils.getSteps(ctrl, sv, 5)) {
			val = step.getValue();
			num = val % bits;
			ia = val / bits;
			ia = chain.getNumberAt(ia);
			try {
				if (!setAccessoryBits(ctrl, ia, num)) {
					return false;
				}
			} catch (IOException e) {
				LOG.severe("Could not write aspect on address " + ia);
				handleIOException(e);
				return false;
			}
		}
		return true;
	}

	protected final int adjustSpeedStep(LocSpeedInfo msg) throws IOException {
		int step;
		int val = msg.getStep();

		// Non-positive steps, steps above 27 and decoders without half-step support get a single
		// write of the step unchanged; -1 signals a failed write.
		if (val <= 0 || val > 27 || !isSpeedStepSupported(msg.getMessage())) {
			if (setSpeedStep(msg, val)) {
				return val;
			}
			return -1;
		}
		step = val / 2;
		// An odd value is sent as its lower half step and then the next one: 7 writes 3 and then
		// 4, and returns 6 if only the first write succeeded. An even value writes the higher step
		// first: 8 writes 5 and then 4, and returns min(10, 27) if the second write fails.
		if ((val & 1) != 0) {	// odd
			if (setSpeedStep(msg, step++)) {
				if (setSpeedStep(msg, step)) {
					return val;
				}
				LOG.warning("Could only set lower one of two half speed steps");
				return (val - 1);
			}
		} else {	// even
			if (setSpeedStep(msg, ++step)) {
				if (setSpeedStep(msg, --step)) {
					return val;
				}
				LOG.warning("Could only set higher one of two half speed steps");
				val += 2;
				return Math.min(val, 27);
			}
		}
		return -1;
	}

	protected int calcSpeedSteps(ProtocolAddress dec, int value) {
		// Non-positive speeds give step 0, and the step count is chosen by the same 14-step rule
		// as getSpeedStepLimit.
		if (value <= 0) {
			return 0;
		}
		return SpeedStepConverter.speedToStep(value, SpeedStepConverter.isFunctionCapable(dec) ? 14 : dec.getNumber());
	}

	@Override
	public final void getOutput() throws IOException {
		// Locomotives are initialised before power is switched to GO. The accessory, vehicle and
		// feedback stages run only when the layout has those items, and queued accessory tasks are
		// drained last.
		sendStatus(0);
		initLocomotives();

		sendStatus(10);
		flush();

		sendStatus(20);
		if (hasAccessories()) {
			updateAccessories();
		}

		sendStatus(40);
		if (hasVehicles()) {
			updateVehicles();
		}

		sendStatus(70);
		if (hasFeedbacks()) {
			initFeedbacks();
		}

		sendStatus(90);
		afterStart();

		sendStatus(100);
		flushQueue();
	}

	protected final boolean setSpeed(LocSpeedInfo msg, int speed) throws IOException {
		// A stop message sends step 1, not 0.
		return setSpeedSteps(msg, (msg.isStop()) ? 1 : calcSpeedSteps(msg.getDecoder(), speed));
	}

	protected boolean sendAccessoryPulseChain(Controller ctrl, StateValue sv, AddressChain chain, int millis) {
		boolean delayed = true;
		Address2 address;
		Outcome result;

		// Same walk and result rules as sendAccessoryChain, but each address gets an ON/OFF pulse
		// of millis.
		while (chain != null) {
			address = chain.getAddress();
			if (!isAddressAllowed(address.getNumber(), ctrl, sv)) {
				return false;
			}

			result = sendAccessoryPulse(address, millis, ctrl);

			if (result == Outcome.FAILED) {
				return false;
			} else if (result == Outcome.SUCCEEDED) {
				if (ctrl.isBusy()) {
					delayed = false;
				}
				propagateToSiblings(ctrl, address);
			} else {
				delayed = false;
			}
			chain = chain.getNext();
		}
		return delayed;
	}

	// doubles the step for half-step decoders, one less if the current step is below it
	protected int toSpeedStep(Locomotive loc, int speed) {
		if (speed > 0 && isSpeedStepSupported(loc)) {
			int current = loc.getPriority();
			// For example, with speed 5 and priority 3 the result is 9; with priority 12 it stays
			// 10.
			speed *= 2;
			if (current < speed) {
				speed--;
			}
		}
		return speed;
	}

	public final void writeFunctionGroups(Locomotive loc, BitVector state) throws IOException {
		ProtocolAddress ad = loc.getController();
		// Analog decoders receive the whole vector as group 0, and the state is stored only if
		// that write succeeds.
		if (ad.getProtocol().isAnalog()) {
			if (setFunctionGroup(loc, 0, state, 0)) {
				setItemPosition(loc, state);
			}
			return;
		}
		Address adr = loc.getAssignment();
		if (adr == null) {
			return;
		}
		int first = adr.getValue();
		if (!isFunctionInRange(ad, first)) {
			if (LOG.isLoggable(Level.WARNING)) {
				LOG.warning("Could not write functions for " + loc.getName() + " with address " + first);
			}
			return;
		}
		// The primary address writes from position 0. Each further address starts min(flag,
		// resolved count) positions in, moving by the block size, and stops when the chain ends or
		// the position passes the last function. Out-of-range addresses are skipped, but the
		// position still advances.
		boolean written = setFunctionGroup(loc, first, state, 0);
		Address next = adr.getNext();
		if (next != null) {
			int numberOfSteps = resolveCount(ad);
			int num = Math.min(ad.getSteps(), numberOfSteps);
			int maxFunction = loc.getFunctions().lastIndex();
			for (int ptr = Math.min(ad.getFlag(), numberOfSteps); next != null && ptr <= maxFunction; ptr += num, next = next.getNext()) {
				int number = next.getValue();
				if (isFunctionInRange(ad, number)) {
					written |= setFunctionGroup(loc, number, state, ptr);
				}
			}
		}
		// The state is stored if at least one group write reported success.
		if (written) {
			setItemPosition(loc, state);
		}
	}

	protected boolean stopLoco(LocSpeedInfo msg) throws IOException {
		return setSpeedStep(msg, 0);
	}

	/**
	 * The default returns false, so setSpeed fails unless a subclass overrides this.
	 */
	protected boolean setSpeedSteps(LocSpeedInfo msg, int numberOfSteps) throws IOException {
		return false;
	}

	protected final boolean isFunctionInRange(ProtocolAddress ad, int num) {
		// The valid range runs from 1 to the smaller of the decoder's and this controller's
		// maximum, and 0 is always rejected.
		return num > 0 && num <= ad.getMaxAddress() && num <= this.maxAddress;
	}

	@Override
	public void close() throws IOException {
		clearQueue();
		super.close();
	}

	public final void dispatchLoco(LocSpeedInfo info) {
		// -2 marks that no speed was written; it stays set when a write fails or throws. Analog
		// decoders skip the address range check.
		int val = -2;
		ProtocolAddress locoAddr = info.getDecoder();

		if ((!locoAddr.getProtocol().isAnalog()) && (!isFunctionInRange(locoAddr, info.getIndex()))) {
			return;
		}
		try {
			if (info.isStop()) {
				if (stopLoco(info)) {
					val = 0;
				}
			} else if (canSetSpeed(info)) {
				int step = adjustSpeedStep(info);
				if (step != -1) {
					val = step;
				}
			}
		} catch (IOException e) {
			LOG.warning("Could not write loc with address : " + info.getIndex());
			handleIOException(e);
		}
		if (val != -2) {
			Locomotive loc = info.getMessage();

			// The confirmed value and direction are stored as the message carries them: both
			// together, the direction alone, or the step alone.
			if (info.hasOwnDirection()) {
				Direction dir = info.getResolvedDirection();

				if (info.hasStep()) {
					setItemValueMode(loc, val, dir);
				} else {
					updateItemMode(loc, dir);
				}
			} else if (info.hasStep()) {
				updateItem(loc, val);
			}
		}
	}

	protected boolean isSpeedStepSupported(Locomotive loc) {
		// Half steps are enabled only for decoders whose controller is the C90X_ADDRESS instance
		// itself.
		return (loc.getController() == MotorolaAddress.C90X_ADDRESS);
	}

	protected int getDelay(int index) {
		return 0;
	}

	@Override
	public void stop() throws IOException {
		// The accessory queue is paused when the dispatched state reports isStop.
		dispatch(PowerState.STOP);
		if (LOG.isLoggable(Level.CONFIG)) {
			LOG.config(getLayout().getName() + " -> STOP");
		}
	}
}
