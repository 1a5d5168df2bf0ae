/*
 * Maps accessories and locomotives onto byte channels held in one or more SelectrixBus objects,
 * with eight accessory bits per channel. Outgoing accessory requests turn a 1-based accessory
 * number into a channel and bit mask, read the channel's current bus value, set or clear that one
 * bit, and write the byte through the abstract writeAccessory. Incoming bus changes enter through
 * applyValue. It records the value, treats channel 127 as power, gives locomotive channels to
 * writeDecoderValue, and otherwise compares old and new bits to refresh accessory and turntable
 * controllers. When mainBus or defaultBus returns null, addresses carry the bus number in the
 * thousands (bus * 1000 + channel), which resolveBus splits again.
 */
package app.control.accessory;

import accessory.RouteUtil;
import app.control.AbstractDecoderController;
import app.control.DecoderController;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.ChainNode;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.DecoderProtocol;
import app.railway.control.Direction;
import app.railway.control.FunctionNode;
import app.railway.control.InterfaceOption;
import app.railway.control.ItemType;
import app.railway.control.Locomotive;
import app.railway.control.NoState;
import app.railway.control.PinGroup;
import app.railway.control.StateHolder;
import app.railway.control.StateValue;
import app.railway.control.Turntable;
import app.railway.control.TurntablePosition;
import app.railway.control.Wagon;
import app.util.TextFormatter;
import train.net.protocol.SelectrixAddress;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AccessoryController extends AbstractDecoderController<AccessoryRequest> {

	private static Logger logger6 = Logger.getLogger(AccessoryController.class.getName());

	/**
	 * One bus per entry of busSizes, indexed by bus number; index 0 is what firstBus returns, and
	 * by default mainBus, defaultBus and activeBus return it too.
	 */
	private final SelectrixBus[] buses;

	/**
	 * busSizes gives each bus's channel count in order; with no sizes the array is empty and
	 * firstBus would throw ArrayIndexOutOfBoundsException.
	 */
	protected AccessoryController(DecoderController responseHandler, int activeBus, int defaultBus, int... busSizes) {
		super(responseHandler, activeBus, defaultBus);
		int busCount = busSizes.length;
		this.buses = new SelectrixBus[busCount];
		for (int i = 0; i < busCount; ++i) {
			buses[i] = new SelectrixBus(i, busSizes[i]);
		}
	}

	@Override
	protected AccessoryRequest createAccessoryState(Address2 address, int bus, Controller item) {
		// Accessory numbers are 1-based, eight per channel, starting at channel 1: accessory 10
		// gives accNr 9, channel 2 and bit 1 << 1 = 2.
		int accNr = address.getNumber() - 1, channel = (accNr >> 3) + 1, bit = 1 << (accNr & 7);
		boolean set = true;
		// Decouplers always set their bit; other items set it for a red direction and clear it for
		// green.
		switch (item.getItemType()) {
		case DECOUPLER:
			set = true;
			break;
		default:
			set = address.getDirection().isRed();
			break;
		}
		return new SelectrixConfig(channel, bit, set, item.getItemType() == ItemType.DECOUPLER);
	}

	@Override
	protected Outcome writeAccessory(AccessoryRequest ca, boolean state) throws IOException {
		// An inactive request being switched off needs no bus write.
		if (!ca.isActive() && !state)
			return Outcome.SUCCEEDED;
		int address = ca.getAddress(), bit = ca.getBitMask();
		// Switching on uses the request's own set flag; switching off always clears the bit.
		state = state ? ca.isSet() : false;
		// With mainBus null the bus comes from address / 1000 and the channel is the remainder, so
		// address 2005 means bus 2, channel 5.
		SelectrixBus bus = resolveBus(address, mainBus());
		int channel = address % 1000;
		if (bus == null || channel >= bus.getSize()) {
			return Outcome.FAILED;
		}
		// Only the request's bit changes; the other seven accessories on the channel keep their
		// current bus values.
		int value = bus.getValue(channel);
		if (state) {
			value |= bit;
		} else {
			value &= ~bit;
		}
		if (writeAccessory(bus, channel, value)) {
			// After a successful write the byte also goes to writeMaskedValue, with the
			// bus-qualified address when there is no default bus; writes to any other bus than the
			// default one are not passed on.
			SelectrixBus defaultBus = defaultBus();
			if (defaultBus == null) {
				writeMaskedValue(bus.getBusNumber() * 1000 + channel, value);
			} else if (bus == defaultBus) {
				writeMaskedValue(channel, value);
			}
			return Outcome.SUCCEEDED;
		}
		return Outcome.FAILED;
	}

	@Override
	protected void initFeedbacks() throws IOException {
		// Do nothing as default
	}

	@Override
	protected void updateAccessories() {
		if (isAllowed(InterfaceOption.INIT_ACCESSORIES)) {
			initAccessories();
		}
	}

	@Override
	protected void updateVehicles() throws IOException {
		// Vehicles are reinitialised when the option allows it, or whenever the device lacks the
		// VEHICLES feature.
		if (isAllowed(InterfaceOption.INIT_VEHICLES) || !hasFeature(ControlType.VEHICLES)) {
			initAllVehicles();
		}
	}

	protected SelectrixBus mainBus() {
		return firstBus();
	}

	@Override
	public void flush() throws IOException {
		// Channel 127 holds the power state: bit 128 set means GO and 0 means STOP, matching
		// setPower.
		if (writeDefaultBus(127, 128)) {
			dispatch(PowerState.GO);
		}
	}

	@Override
	public void stop() throws IOException {
		if (writeDefaultBus(127, 0)) {
			dispatch(PowerState.STOP);
		}
	}

	@Override
	public void sendPacket(Controller ci) {
		AddressChain ac = ci.getAddressChain();
		// statesOf packs one bit per chained address; -1 means the item has no address chain, so
		// nothing is sent.
		int states = statesOf(ac);
		if (states < 0) {
			return;
		}
		StateValue ev;
		// State holders map the packed bits to a configured output pattern, plain items use only
		// whether any bit is set (0 green, otherwise red), and group-C turntables read their
		// position from the low six bits.
		if (ci instanceof StateHolder) {
			PinGroup state = ((StateHolder) ci).getStateMapping().findByOutput(states);
			ev = state != null ? state.getProfile() : NoState.NO;
		} else if (!(ci instanceof Turntable)) {
			AccessoryState3 tmr = states == 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
			ev = ci.resolveState(ac.getNumber(), tmr, false);
		} else if (((Turntable) ci).getTrackData().isGroupC()) {
			ev = TurntablePosition.of(states & 0x3F, true);
		} else {
			ev = NoState.NO;
		}
		if (ev != NoState.NO) {
			sendToController(ci, ev);
		}
	}

	@Override
	public void setTimeout(int id) throws IOException {
		// Each id covers two consecutive channels: id 1 gives channels 1 and 2, and id 3 gives 5
		// and 6.
		int address = (id - 1) * 2 + 1;
		SelectrixBus bus = resolveBus(address, defaultBus());
		int size = bus.getSize();
		// The second channel is written only if it also fits within the bus size.
		if (address < size) {
			writeFunctionChannel(bus, address);
			if (++address < size) {
				writeFunctionChannel(bus, address);
			}
		}
	}

	protected abstract void writeFunctionChannel(SelectrixBus bus, int address) throws IOException;

	@Override
	public void sendMessageWithHandler(Locomotive loc, BitVector bv) throws IOException {
		writeFunctionGroups(loc, bv);
	}

	public final int busCount() {
		return buses.length;
	}

	protected final SelectrixBus firstBus() {
		return buses[0];
	}

	protected SelectrixBus defaultBus() {
		return firstBus();
	}

	/**
	 * Packs a command byte with speed in bits 0-4, bit 5 set for backward, and the first two
	 * function bits in bits 6-7; speed 10 backward with getBits(0, 2) returning 1 gives 10 | 32 |
	 * 64 = 106.
	 */
	protected final int encodeCommand(int speed, Direction dir, BitVector functions) {
		int speedc = speed & 31;
		if (dir.isBackward()) {
			speedc |= 32;
		}
		if (functions.isAnySet()) {
			speedc |= (int) functions.getBits(0, 2) << 6;
		}
		return speedc;
	}

	protected final SelectrixBus resolveBus(int address, SelectrixBus bus) {
		// A supplied bus wins; only for null is the bus chosen from the thousands part of the
		// address, and busAt throws for a negative index and returns null past the last bus.
		return bus != null ? bus : busAt(address / 1000);
	}

	// Update all controllers at channel with the green or red status
	// return True if any controller found
	protected boolean updateAccessories(int address, AccessoryState3 accState, int channel, int value) {
		// Every controller on the route for this address is refreshed; state holders recompute
		// their packed states with value used in place of the bus content of channel. Returns
		// false when no route exists.
		ChainNode cfl = getTrackRoute(address, AccessoryState3.BOTH);
		if (cfl == null) {
			return false;
		}
		do {
			StateValue ev;
			Controller ci = (Controller) cfl.getItem();
			if (ci instanceof StateHolder) {
				int states = statesWith(ci.getAddressChain(), channel, value);
				PinGroup state = ((StateHolder) ci).getStateMapping().findByOutput(states);
				ev = state != null ? state.getProfile() : NoState.NO;
			} else {
				ev = ci.resolveState(address, accState, false);
			}
			// Busy controllers get no update here.
			if (ev != NoState.NO && !ci.isBusy()) {
				sendToController(ci, ev);
			}
			cfl = cfl.getNext();
		} while (cfl != null);
		return true;
	}

	// Update all other controllers at chain of the controller
	protected void updateSiblings(Controller ci, Address2 ignore) {
		// Each controller on the route of the given address other than ci is re-read from the bus
		// and told its current state.
		ChainNode cfl = getRoute(ignore);
		while (cfl != null) {
			Controller ci2 = (Controller) cfl.getItem();
			if (ci2 != ci) {
				AddressChain ac = ci2.getAddressChain();
				int states = statesOf(ac);
				if (states >= 0) {
					StateValue ev;
					if (ci2 instanceof StateHolder) {
						PinGroup state = ((StateHolder) ci2).getStateMapping().findByOutput(states);
						ev = state != null ? state.getProfile() : NoState.NO;
					} else {
						AccessoryState3 tmr = states == 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
						ev = ci2.resolveState(ac.getNumber(), tmr, false);
					}
					if (ev != NoState.NO) {
						// A busy sibling gets removeFromController with the state instead of
						// sendToController.
						if (ci2.isBusy()) {
							removeFromController(ci2, ev);
						} else {
							sendToController(ci2, ev);
						}
					}
				}
			}
			cfl = cfl.getNext();
		}
	}

	// The new value in channel is supposed to be written before this call. Only accessories controlled by writes to channels are
	// concerned here.
	private boolean writeAccessoryBit(int channel, int newValue, int oldValue) {
		// XOR keeps only the changed bits; an unchanged channel reports nothing handled.
		int bits = oldValue ^ newValue;
		if (bits == 0) {
			return false;
		}
		// First accessory number on the channel: channel 3 gives (2 << 3) + 1 = 17, covering
		// accessories 17-24.
		int address = (channel - 1 << 3) + 1;
		ChainNode cfl = getTrackRoute(address, AccessoryState3.GREEN);
		while (cfl != null) {
			Controller ci = (Controller) cfl.getItem();
			// A turntable on this channel takes the whole byte. MUET turntables react only when
			// the channel's first address is eight past their base number, but any MUET match ends
			// the scan; RSLX and DSM turntables decode a rotation.
			if (ci.getItemType() == ItemType.TURNTABLE) {
				Turntable tt = (Turntable) ci;
				if (tt.getTrackData() == DecoderProtocol.MUET) {
					if (address == ci.getAddressChain().getNumber() + 8) {
						writeTurntableMotor(tt, newValue);
					}
					return true;
				}
				if (tt.getTrackData() == DecoderProtocol.RSLX || tt.getTrackData() == DecoderProtocol.DSM) {
					writeTurntableRotation(tt, newValue);
					return true;
				}
			}
			cfl = (FunctionNode) cfl.getNext();
		}
		boolean done = false;
		// Otherwise each changed bit updates its own accessory: bit i maps to address + i, red
		// when the new bit is set and green when cleared.
		for (int i = 0; i < 8; ++i) {
			int bit = 1 << i;
			if ((bits & bit) != 0) {
				done |= updateAccessories(address + i, ((bit & newValue) != 0 ? AccessoryState3.RED : AccessoryState3.GREEN), channel, newValue);
			}
		}
		// True if at least one changed bit had a route with controllers.
		return done;
	}

	// Channel 127 carries the power state
	protected boolean handleBroadcast(SelectrixBus bus, int address, int value) {
		// Returning true tells applyValue the channel was consumed as the power channel.
		if (address == 127) {
			int power = value;
			setPower(power);
			return true;
		}
		return false;
	}

	// Notification of a change in a bus.
	// Input: Bus, channel number, new value and old value
	protected void notifyChange(SelectrixBus bus, int channel, int value, int oldValue) {
	}

	@Override
	protected boolean setSpeedStep(LocSpeedInfo info, int fn) throws IOException {
		// The speed info's index is used directly as the channel on the active bus, with fn as the
		// speed value.
		int channel = info.getIndex();
		int speedc = encodeCommand(fn, info.getResolvedDirection(), info.getSettings());
		return writeAccessory(activeBus(), channel, speedc);
	}

	@Override
	protected boolean setFunctionGroup(Locomotive info, int fn, BitVector functions, int group) throws IOException {
		ProtocolAddress pa = info.getController();
		if (pa.getProtocol() != Protocol.SELECTRIX) {
			return false; // Protocol is not supported by this device
		}
		int value;
		// Group 0 of a normal decoder shares the byte with speed and direction, so it is rebuilt
		// with encodeCommand; other groups, and every group of a plain wagon, take eight bits from
		// getBits(group, 8). The byte goes to channel fn.
		if (group != 0 || pa == SelectrixAddress.PLAIN && info instanceof Wagon) {
			value = (int) functions.getBits(group, 8);
		} else {
			value = encodeCommand(info.getPriority(), info.getStatus(), functions);
		}
		return writeAccessory(activeBus(), fn, value);
	}

	protected SelectrixBus activeBus() {
		return firstBus();
	}

	// Writes the new value of the channel at index on the bus
	protected abstract boolean writeAccessory(SelectrixBus bus, int index, int newValue) throws IOException;

	/**
	 * Writes to firstBus regardless of any defaultBus override.
	 */
	protected final boolean writeDefaultBus(int index, int value) throws IOException {
		return writeAccessory(firstBus(), index, value);
	}

	/**
	 * When false, sendAccessoryPulseChain leaves the whole chain to the superclass.
	 */
	protected boolean isControlled(Controller ci) {
		return true;
	}

	// Return the states for the address chain, one bit per address in chain order, or -1 without a chain.
	private int statesOf(AddressChain ac) {
		int start = -1;
		int states = 0;
		if (ac == null) {
			return start;
		}
		int bit = 1;
		SelectrixBus defaultBus = mainBus();
		// Unknown buses and out-of-range channels count as 0. Example: a chain of 9 then 2 reads
		// channel 2 bit 0 into result bit 0, and channel 1 bit 1 into result bit 1.
		do {
			int accNr = ac.getNumber() - 1, channel = (accNr >> 3) + 1, pos = accNr & 7;
			int state = 0;
			SelectrixBus bus = resolveBus(channel, defaultBus);
			if (bus != null && channel < bus.getSize()) {
				state = bus.getValue(channel);
			}
			if ((((1 << pos) & state) != 0)) {
				states |= bit;
			}
			bit <<= 1;
			ac = ac.getNext();
		} while (ac != null);
		return states;
	}

	// Return the states for the address chain, one bit per address in chain order.
	// A replacement value for channel is inserted.
	private int statesWith(AddressChain ac, int sub, int nv) {
		int states = 0;
		int bit = 1;
		while (ac != null) {
			int accNr = ac.getNumber() - 1, channel = (accNr >> 3) + 1, pos = accNr & 7;
			int state;
			// The substituted channel is matched exactly as passed and reads nv instead of the
			// bus.
			if (channel == sub) {
				state = nv;
			} else {
				SelectrixBus bus = resolveBus(channel, mainBus());
				state = bus != null && channel < bus.getSize() ? bus.getValue(channel) : 0;
			}
			if ((state & 1 << pos) != 0) {
				states |= bit;
			}
			bit <<= 1;
			ac = ac.getNext();
		}
		return states;
	}

	protected void applyValue(SelectrixBus bus, int address, int newValue) {
		// setValue returns the previous value, negative when none could be read, and such an
		// update is dropped.
		int oldValue = bus.setValue(address, newValue);
		if (oldValue < 0) {
			if (logger6.isLoggable(Level.FINE)) {
				logger6.fine("Could not read old value for channel " + address);
			}
			return;
		}
		// Unchanged values trigger nothing.
		if (oldValue == newValue) {
			return;
		}
		if (handleBroadcast(bus, address, newValue)) {
			return;
		}
		int size = bus.getSize();
		if (address >= size) {
			return; // Ignore channels over size
		}
		// Channel 0 is forwarded only for buses above 0, in bus * 1000 form, and only when the
		// main or default bus is null; on bus 0 it is ignored.
		if (address == 0) {
			int busNr = bus.getBusNumber();
			if (busNr > 0) {
				int channel = busNr * 1000 + address;
				if (mainBus() == null) {
					if (writeAccessoryBit(channel, newValue, oldValue)) {
						return;
					}
				}
				if (defaultBus() == null) {
					writeMaskedValue(channel, newValue);
				}
			}
			return;
		}
		// Changes on the active bus go to locomotive decoders first; a channel claimed by a
		// Selectrix vehicle is not treated as accessory bits.
		if (bus == activeBus() && writeToChannels(address, newValue)) { // Look for decoders on address
			return;
		}
		// With mainBus null, accessory bits are looked up as bus * 1000 + address; otherwise only
		// changes on mainBus are checked. writeMaskedValue then gets the bus-qualified address
		// when defaultBus is null, or the plain one on the default bus.
		SelectrixBus defaultBus = mainBus(), defaultBus2 = defaultBus();
		if (defaultBus == null) {
			int channel = bus.getBusNumber() * 1000 + address;
			if (writeAccessoryBit(channel, newValue, oldValue)) {
				if (defaultBus2 == null) {
					writeMaskedValue(channel, newValue);
				} else if (bus == defaultBus2) {
					writeMaskedValue(address, newValue);
				}
				return;
			}
		} else if (bus == defaultBus) {
			if (writeAccessoryBit(address, newValue, oldValue)) {
				if (defaultBus2 == null) {
					writeMaskedValue(bus.getBusNumber() * 1000 + address, newValue);
				} else if (bus == defaultBus2) {
					writeMaskedValue(address, newValue);
				}
				return;
			}
		}
		// Changes no accessory claimed still reach writeMaskedValue, or notifyChange for buses
		// other than the default one.
		if (defaultBus2 == null) {
			writeMaskedValue(bus.getBusNumber() * 1000 + address, newValue);
		} else if (bus == defaultBus()) {
			writeMaskedValue(address, newValue);
		} else {
			notifyChange(bus, address, newValue, oldValue);
		}
	}

	protected final void setPower(int value) {
		// Only bit 128 decides: 0x80 or 0xFF give GO, and 0x7F gives STOP.
		dispatch((value & 128) != 0 ? PowerState.GO : PowerState.STOP);
	}

	protected final void sendToFirstBus(int value) throws IOException {
		writeFunctionChannel(firstBus(), value);
	}

	protected final SelectrixBus busAt(int index) {
		if (index < 0) {
			throw new IllegalArgumentException("Incorrect bus specified: " + index);
		}
		return index < buses.length ? buses[index] : null;
	}

	// Channel numbering starting from 1
	private void writeMaskedValue(int address, int value) {
		// Two byte channels share one setFunction slot: odd channels fill the low byte and even
		// ones the high byte, so channel 4 gives idx 3, slot 2, value << 8 and mask 0xFF00.
		int idx = address - 1, pos = (idx & 1) << 3;
		setFunction((idx >> 1) + 1, value << pos, 255 << pos);
	}

	// Write the current bus values of all addresses of the locomotive to it.
	@Override
	public void cancelMessage(Locomotive item) {
		SelectrixBus bus = activeBus();
		if (bus == null) {
			return;
		}
		Address a = item.getAssignment();
		// pos counts the position in the assignment chain, and each value is applied at its own
		// position; negative bus values are skipped.
		int pos = 0;
		while (a != null) {
			int value = bus.getValue(a.getValue());
			if (value >= 0) {
				writeDecoderValue(item, pos, value);
			}
			a = a.getNext();
			pos += 1;
		}
	}

	// Set the value of a bus address for a decoder to the value.
	private void writeDecoderValue(Locomotive item, int pos, int value) {
		ProtocolAddress pa = item.getController();
		if (pa == SelectrixAddress.PLAIN && item instanceof Wagon) {
			// For a wagon's decoder every address is a plain byte of functions, so position 1
			// covers functions 8-15.
			writeFunctionsAt(item, value & 255, 8, pos << 3);
		} else {
			if (!pa.getProtocol().isSelectrix()) {
				return;
			}
			if (pos == 0) {
				// Position 0 is the byte built by encodeCommand, decoded the same way: value 106
				// gives 10 from the low five bits, backward, and status 1.
				int address = value & 31;
				Direction dir = (value & 32) != 0 ? Direction.BACKWARD : Direction.FORWARD;
				int status = (value >>> 6) & 3;
				setItemValueMode(item, address, dir);
				writeFunctionsAt(item, status, 2, 0);
			} else {
				// Later positions hold eight functions each after the two in the first byte, so
				// position 1 starts at function index 2.
				writeFunctionsAt(item, value & 255, 8, ((pos - 1) << 3) + 2);
			}
		}
	}

	protected boolean writeToChannels(int address, int newValue) {
		// Returns true when at least one Selectrix vehicle has this address in its assignment
		// chain; each such vehicle gets the value at that address's position.
		Iterator<? extends Locomotive> iterator = getVehiclesAt(address).iterator();
		int count = 0;
		while (iterator.hasNext()) {
			Locomotive li = iterator.next();
			ProtocolAddress pa = li.getController();
			if (!pa.getProtocol().isSelectrix()) {
				continue;
			}
			Address a = li.getAssignment();
			if (a == null) {
				continue;
			}
			int index = a.indexOf(address);
			if (index >= 0) {
				writeDecoderValue(li, index, newValue);
				++count;
			}
		}
		return count > 0;
	}

	@Override
	protected boolean sendAccessoryPulseChain(Controller ci, StateValue ev, AddressChain chain, int delay) {
		if (!isControlled(ci)) {
			return super.sendAccessoryPulseChain(ci, ev, chain, delay);
		}
		ItemType ct = ci.getItemType();
		if (ct.isTurntable()) {
			Turntable tt = (Turntable) ci;
			// Group-C turntables write their position to the channel of the chain's first address
			// and report false.
			if (tt.getTrackData().isGroupC()) {
				int channel = ((chain.getNumber() - 1) >> 3) + 1;
				writeTurntableState(tt, (TurntablePosition) ev, channel, delay);
				return false;
			}
			return super.sendAccessoryPulseChain(ci, ev, chain, delay);
		}
		// Turnouts, crossings and relays are pulsed by the superclass.
		if (ct.isTurnout() || ct.isCrossing() || ct.isRelay()) {
			return super.sendAccessoryPulseChain(ci, ev, chain, delay);
		}
		// First write all chained accessories within the channel
		int channel2 = -1, value = 0;
		SelectrixBus bus2 = null;
		boolean done = true;
		// Consecutive links on the same bus channel are merged into one byte. When the channel
		// changes, the collected byte is written before starting again from the new channel's
		// current bus value.
		for (AddressChain link = chain; link != null; link = link.getNext()) {
			Address2 a = link.getAddress();
			int accNr = a.getNumber() - 1, channel = (accNr >> 3) + 1, subChannel = channel % 1000;
			SelectrixBus bus = resolveBus(channel, mainBus());
			if (bus == null || subChannel >= bus.getSize()) {
				return false;
			}
			if (channel2 != subChannel || bus != bus2) {
				if (channel2 >= 0) {
					if (tryWriteAccessory(bus2, channel2, value)) {
						updateSiblings(ci, a);
					} else {
						done = false;
					}
					logger6.fine("Accessory written on more than one channel " + subChannel);
				}
				bus2 = bus;
				value = bus2.getValue(subChannel);
				channel2 = subChannel;
			}
			int bit = 1 << (accNr & 7);
			if (a.getDirection().isRed()) {
				value |= bit;
			} else {
				value &= ~bit;
			}
		}

		// Writes the last collected channel; bus2 stays null only when chain is null.
		if (bus2 != null && channel2 >= 0) {
			if (tryWriteAccessory(bus2, channel2, value)) {
				updateSiblings(ci, chain.getAddress());
			} else {
				done = false;
			}
		}
		// A controller that is still busy reports false even if every write succeeded.
		return !ci.isBusy() ? done : false;
	}

	private boolean tryWriteAccessory(SelectrixBus bus, int subChannel, int value) {
		// An IOException is logged, passed to handleIOException and turned into false, so the
		// chain loop continues.
		try {
			return writeAccessory(bus, subChannel, value);
		} catch (IOException exc) {
			logger6.severe("Could not write (ON) accessory on address " + subChannel);
			handleIOException(exc);
			return false;
		}
	}

	private boolean writeTurntableState(Turntable tt, TurntablePosition tp, int channel, int channel2) {
		SelectrixBus bus = resolveBus(channel, mainBus());
		if (bus == null || channel >= bus.getSize()) {
			return false;
		}
		// MUET counts steps within half the slots and sets bit 5 for the second half: with 48
		// slots, step 30 gives (30 - 24) | 32 = 38. Other protocols send 192 plus the low six
		// bits.
		int value = tp.getStep();
		if (tt.getTrackData() == DecoderProtocol.MUET) {
			int steps = tt.getSpec().getSlotCount() >> 1;
			if (value >= steps) {
				value = (value - steps) | 32;
			}
		} else {
			value = 192 + (value & 63);
		}
		return tryWriteAccessory(bus, channel, value);
	}

	// MUET
	private void writeTurntableMotor(Turntable tt, int value) {
		// Inverse of the MUET encoding: 38 with 48 slots gives 6 + 24 = 30. With bits 6-7 clear
		// the position is sent with the current clockwise flag; otherwise bit 6 sets the direction
		// and the state is removed.
		int steps = tt.getSpec().getSlotCount();
		int position = value & 31;
		if ((value & 32) != 0) {
			position += steps >> 1;
		}
		if ((value & 192) == 0) {
			sendToController(tt, TurntablePosition.of(position, tt.getPosition2().isClockwise()));
		} else {
			removeFromController(tt, TurntablePosition.of(position, (value & 64) != 0));
		}
		if (logger6.isLoggable(Level.FINE)) {
			logger6.fine(TextFormatter.toBinary(value, 8, "Turntable M: "));
		}
	}

	// RS LX /DSM
	private void writeTurntableRotation(Turntable tt, int value) {
		// With bit 7 set no position is reported, and the low six bits must be below the slot
		// count. The target is sent only when it equals the turntable's current step; otherwise it
		// is removed.
		if ((value & 128) == 0) {
			int position = (value & 63);
			if (position < tt.getSpec().getSlotCount()) {
				TurntablePosition p1 = tt.getPosition2();
				TurntablePosition p2 = RouteUtil.getDirection(tt, position);
				if (p1.getStep() == position) {
					sendToController(tt, p2);
				} else {
					removeFromController(tt, p2);
				}
			}
		}
		if (logger6.isLoggable(Level.FINE)) {
			logger6.fine(TextFormatter.toBinary(value, 8, "Turntable R: "));
		}
	}

}
