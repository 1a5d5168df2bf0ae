/*
 * Runs non-Selectrix locos through a slot table on bus 2 of 16 slots with 6 bytes each. The low
 * nibble of byte 0 marks a slot in use, bytes 1-2 hold the encoded address with bit 1 of byte 2 as
 * a flag, byte 3 holds speed and direction, and bytes 4-5 hold function bits. Speed and function
 * commands find or claim a slot and write it, while slot changes reported by the bus flow back
 * into locos through writeMaskedValue. A protocol broadcast replaces the supported set and may
 * start a protocol switch.
 */
package c.a.m.d.selectrix;

import app.control.LocSpeedInfo;
import app.control.StreamPair;
import app.control.accessory.SelectrixBus;
import extended.slx.ExtendedSlxDevice;
import extended.slx.ExtendedSlxUtils;
import app.station.listeners.LaneListener;
import app.railway.control.Address;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.Locomotive2;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

final public class Sx2Driver extends ExtendedSlxDevice {
	private static Logger logger = Logger.getLogger(Sx2Driver.class.getName());
	private final int longAddressOffset;
	private final Set<Protocol> requiredProtocols;
	private final Set<Protocol> supportedProtocols;
	private final LaneListener slotListener;

	public Sx2Driver(StreamPair streams, Sx2Settings settings, int... slotCounts) {
		// slotCounts must have an entry at settings.getListener(); for an entry of 112 the fifth
		// argument is (112-1)*8 = 888.
		super(streams, settings, 9999, (slotCounts[settings.getListener()] - 1) * 8, slotCounts);
		this.longAddressOffset = settings.getLongAddressOffset();
		this.requiredProtocols = new CopyOnWriteArraySet<>(settings.getProtocols());
		this.supportedProtocols = new CopyOnWriteArraySet<>(ExtendedSlxUtils.decodeProtocols(0));
		this.slotListener = new SlotEventListener(this);
	}

	/**
	 * An empty decoded set keeps the old protocols; otherwise the set is replaced, sent as text
	 * and checked against the required set.
	 */
	private void setSupportedProtocols(Collection<Protocol> protocols) {
		if (protocols.isEmpty()) {
			logger.warning("Unknown protocols detected");
			return;
		}

		if (!this.supportedProtocols.isEmpty())
			this.supportedProtocols.clear();
		this.supportedProtocols.addAll(protocols);

		if (logger.isLoggable(Level.CONFIG))
			logger.config("Supported protocols: " + protocols);
		logProtocols();

		checkProtocolMatch();
	}

	/**
	 * Writes slot 0-15 for the loc's address at index n of its assignment chain. Byte 0 is written
	 * before the assignment check, so a missing assignment returns false with byte 0 already set.
	 * An address outside the chain (n < 0) returns true after writing byte 0 only.
	 */
	private boolean writeSlot(int slot, Locomotive loc, int function) {
		if (slot < 0 || slot >= 16)
			return false;

		SelectrixBus bus = slotTable();
		int n, i = slot*6;
		ProtocolAddress addr = loc.getController();
		if (!writeAccessory(bus, i, ExtendedSlxUtils.speedStepsFor(addr, function, longAddressOffset)))
			return false;

		BitVector fns = loc.getSpeedProfile();
		int value = ExtendedSlxUtils.encodeAddress(addr, function);
		Address assign = loc.getAssignment();
		if (assign == null)
			return false;

		n = assign.indexOf(function);
		if (n == 0) {
			if (fns.getBit(0))
				value |= 2;
			writeAccessory(bus, i+1, value>>>8 & 0xff);
			writeAccessory(bus, i+2, value & 0xff);
			int dirBits = ExtendedSlxUtils.encodeSpeed(addr, loc.getPriority(), false);
			writeAccessory(bus, i+3, ExtendedSlxUtils.getDirectionFlag(loc.getStatus())|dirBits);
			writeAccessory(bus, i+4, (int)fns.getBits(1, 8));
			// Moving i to byte 5 and function to 9 lets the final write put bits 9-16 there.
			i += 5;
			function = 9;
		} else if (n > 0) {
			int max = resolveCount(addr);
			int step = Math.min(addr.getFlag(), max);
			ProtocolAddress.AddressSkipMode skipMode;
			// Example with getFlag() 4, max at least 4 and n 2: step is 4 and offset is 8. Normal
			// mode takes the flag from bit 8 and fills bits 9-16 and 17-24. Skip-first uses 7,
			// sets no flag and fills bits 8-15 and 16-23. First-last does the same but takes the
			// flag from bit 4+7 = 11.
			int offset = Math.min(addr.getFlag(), max) + (n-1) * step;

			skipMode = addr.getSkipMode();
			if (skipMode.isSkipFirst())
				function = --offset;
			else if (skipMode.isFirstLast()) {
				function = --offset;
				if (fns.getBit(step + offset))
					value |= 2;
			} else {
				function = offset;
				if (fns.getBit(offset))
					value |= 2;
			}

			writeAccessory(bus, i+1, value >>> 8 & 0xff);
			writeAccessory(bus, i+2, value & 0xff);
			writeAccessory(bus, i+3, 0);
			writeAccessory(bus, i+4, (int)fns.getBits(function + 1, 8));
			i += 5;
			function += 9;
		} else
			return true;

		writeAccessory(bus, i, (int)fns.getBits(function, 8));
		return true;
	}

	/** Slots serve the addresses of the non-plain protocols; address 0 has none. */
	private boolean isSlotAddressMatch(ProtocolAddress addr, int address) {
		return address > 0 && addr.getProtocol() != Protocol.SELECTRIX;
	}

	/**
	 * Returns false when no slot holds the address. Otherwise it zeros bytes 5, 4 and 3, then the
	 * flag bit, stopping at the first failed write. Byte 0 and the address stay, so findSlotIndex
	 * still sees the slot as in use.
	 */
	private boolean clearSlotFlag(ProtocolAddress addr, int a) throws IOException {
		int slot;
		slot = findSlotIndex(addr, a);
		if (slot < 0)
			return false;

		SelectrixBus bus = slotTable();
		int i = slot*6;
		return writeAccessory(bus, i+5, 0)
			&& writeAccessory(bus, i+4, 0)
			&& writeAccessory(bus, i+3, 0)
			&& writeAccessory(bus, i+2, bus.getValue(i+2) & ~2);
	}

	private boolean setSlotFlag(int slot, boolean set) {
		SelectrixBus bus = slotTable();
		int b, i = slot*6 + 2;
		b = bus.getValue(i);
		return writeAccessory(bus, i, set ? b|2 : b&~2);
	}

	/**
	 * All four writes must succeed, in order, before the 500 ms wait and the reset of 104-106 to
	 * 0; an early failure skips the reset.
	 */
	private synchronized void changeLocProtocols() throws IOException {
		logger.config("Changing loc protocols");
		if (writeDefaultBus(106, 32) && writeDefaultBus(104, 1) && writeDefaultBus(105, 1)
			&& writeDefaultBus(106, 0xa0)) {
			sleep(500);
			logger.config("Loc protocols changed");

			writeDefaultBus(104, 0);
			writeDefaultBus(105, 0);
			writeDefaultBus(106, 0);
		}
	}

	/** Returns the slot index for the address, assigning a free slot if needed, or -1 if none is available */
	private int findSlot(Locomotive loc, int function) {
		int slot;
		slot = findSlotIndex(loc.getController(), function);
		if (slot >= -1)
			return slot;

		// Decodes the free index (-2 gives 0, -5 gives 3) and claims it by writing the slot; a
		// failed write returns -1.
		slot = -slot-2;
		return !writeSlot(slot, loc, function) ? -1 : slot;
	}

	/** Returns >= 0 for the matching slot, -1 if no slot is free, and -(free slot)-2 otherwise */
	private int findSlotIndex(ProtocolAddress addr, int function) {
		SelectrixBus bus = slotTable();
		int i, j, d, w;
		ProtocolAddress decoder;
		int firstIdle = -1, firstAssign = -1;

		// A match is returned even when a free slot came earlier, and only the first free slot is
		// kept. When all 16 slots are used and none matches, -1 is returned.
		for (i = 0; i < 16; i++) {
			j = i * 6;
			d = bus.getValue(j + 0) & 0xf;
			if (d != 0) {
				j++;
				w = bus.getWord(j);
				decoder = ExtendedSlxUtils.decodeFunctionGroup(d, ExtendedSlxUtils.isFunctionOn(w));
				if (isSameProtocol(addr, decoder)
					&& ExtendedSlxUtils.decodeAddress(decoder, w) == function)
					return i;
			} else if (firstIdle == -1)
				firstIdle = i;
		}

		return firstIdle != -1 ? -firstIdle-2 : firstAssign;
	}

	/**
	 * The required set is cleared after a match or a failed switch, so later broadcasts no longer
	 * start switches. After a switch has run, the set is kept for the next broadcast check.
	 */
	private void checkProtocolMatch() {
		if (this.requiredProtocols.isEmpty())
			return;
		else if (this.supportedProtocols.equals(this.requiredProtocols))
			logger.config("Required and supported loc protocols match");
		else {
			try {
				changeLocProtocols();
				return;
			} catch (IOException e) {
				logger.severe("Could not change to required protocols");
			}
		}

		this.requiredProtocols.clear();
	}

	private SelectrixBus slotTable() {
		// The 16 slots of 6 bytes occupy addresses 0-95 of bus 2.
		return busAt(2);
	}

	private void logProtocols() {
		StringBuilder text = new StringBuilder();
		text.append("Protocols=");
		ExtendedSlxUtils.appendProtocolNames(text, this.supportedProtocols);
		sendText(text.toString());
	}

	/// Startup handling
	@Override
	protected void afterStart() {
		super.afterStart();
		// The listener is attached only after base startup and detached in clearQueue before base
		// teardown.
		getLocStore().attach(this.slotListener);
	}

	@Override
	protected void clearQueue() {
		getLocStore().detach(this.slotListener);
		super.clearQueue();
	}

	@Override
	protected void notifyChange(SelectrixBus bus, int address, int newVal, int oldVal) {
		if (bus == slotTable() && address < 96) {
			writeMaskedValue(address, newVal);
		}
	}

	/**
	 * Does nothing for Selectrix addresses or afn 0. It clears the slot holding afn, and if that
	 * succeeded and slot is positive, it finds or claims a slot for it; I/O errors go to
	 * handleIOException.
	 */
	void updateSlot(Locomotive2 loc, int afn, int slot) {
		ProtocolAddress addr = loc.getController();
		if (!isSlotAddressMatch(addr, afn))
			return;

		try {
			if (clearSlotFlag(addr, afn) && isSlotAddressMatch(addr, slot))
				findSlot(loc, slot);
		} catch (IOException e) {
			handleIOException(e);
		}
	}

	/**
	 * Matching uses the loc's current controller, while the slot to clear is looked up under
	 * newAddr.
	 */
	void updateSlotAddress(Locomotive2 loc, ProtocolAddress newAddr) {
		int slot;
		ProtocolAddress addr = loc.getController();
		slot = getAddress((Assignable) loc);
		if (!isSlotAddressMatch(addr, slot))
			return;

		try {
			if (clearSlotFlag(newAddr, slot))
				findSlot(loc, slot);
		} catch (IOException e) {
			handleIOException(e);
		}
	}

	@Override
	protected boolean handleBroadcast(SelectrixBus bus, int address, int value) {
		// Address 110 on the first bus carries the protocol mask in its low 4 bits and is consumed
		// here.
		if (address == 110 && bus == firstBus()) {
			setSupportedProtocols(ExtendedSlxUtils.decodeProtocols(value&0xf));
			return true;
		}
		return super.handleBroadcast(bus, address, value);
	}

	@Override
	protected boolean setSpeedStep(LocSpeedInfo info, int speedStep) throws IOException {
		ProtocolAddress addr = info.getDecoder();
		if (addr.getProtocol() == Protocol.SELECTRIX)
			return super.setSpeedStep(info, speedStep);

		Locomotive loc = info.getMessage();
		int index;
		index = findSlot(loc, info.getIndex());
		if (index < 0) {
			if (logger.isLoggable(Level.CONFIG))
				logger.config("Could not find SX2 slot for loc " + loc.getName());
			return false;
		}

		SelectrixBus bus = slotTable();
		int ss = ExtendedSlxUtils.encodeSpeed(addr, speedStep, info.isStop());
		// Bit 7 of byte +3 marks backward, as writeSlot writes it (getDirectionFlag) and
		// decodeDirection reads it back.
		return writeAccessory(bus, index*6 + 3, info.isForward() ? ss : ss | 0x80);
	}

	/**
	 * pd holds the wanted bits and the loc's speed profile holds the current ones. Only bytes
	 * whose 8 bits differ are written, and the slot flag only when the change-index bit differs.
	 * Returns true if any such write succeeded.
	 */
	@Override
	protected boolean setFunctionGroup(Locomotive loc, int function,
									   BitVector pd, int flags) throws IOException {
		ProtocolAddress addr = loc.getController();
		if (addr.getProtocol() == Protocol.SELECTRIX)
			return super.setFunctionGroup(loc, function, pd, flags);

		int index;
		index = findSlot(loc, function);
		if (index < 0) {
			if (logger.isLoggable(Level.CONFIG))
				logger.config("Could not find SX2 slot for loc " + loc.getName());
			return false;
		}

		BitVector pd2 = loc.getSpeedProfile();
		boolean doWrite = false;
		boolean ext = true;
		int startIndex;
		int changeIndex;
		int limit;
		if (flags == 0) {
			ext = Math.min(addr.getFlag(), 17) > 9;
			changeIndex = 0;
			startIndex = 1;
		} else {
			ProtocolAddress.AddressSkipMode skipMode;
			skipMode = addr.getSkipMode();
			limit = Math.min(addr.getSteps(), 17);
			if (skipMode.isNormal()) {
				startIndex = flags + 1;
				changeIndex = flags;
				ext = limit > 9;
			} else {
				// Example: first-last with flags 10 and getSteps() 20 gives limit 17 and the flag
				// from bit 26. Byte 4 gets bits 10-17 and, since 17 > 8, byte 5 gets bits 18-25.
				// Skip-first writes no flag.
				changeIndex = skipMode.isFirstLast() ? flags + limit - 1 : -1;
				ext = limit > 8;
				startIndex = flags;
			}
		}

		if (changeIndex >= 0) {
			boolean cv, pv;
			cv = pd.getBit(changeIndex);
			pv = pd2.getBit(changeIndex);
			if (pv != cv) {
				doWrite = setSlotFlag(index, cv);
			}
		}

		SelectrixBus bus = slotTable();
		int b = index*6, val, pval, extStartIndex;

		val = (int)pd.getBits(startIndex, 8);
		pval = (int)pd2.getBits(startIndex, 8);
		if (pval != val)
			doWrite |= writeAccessory(bus, b + 4, val);

		if (ext) {
			extStartIndex = startIndex + 8;
			val = (int)pd.getBits(extStartIndex, 8);
			pval = (int)pd2.getBits(extStartIndex, 8);
			if (pval != val)
				doWrite |= writeAccessory(bus, b + 5, val);
		}
		return doWrite;
	}

	@Override
	public void cancelMessage(Locomotive loc) {
		ProtocolAddress addr = loc.getController();
		if (addr.getProtocol().isSelectrix()) {
			super.cancelMessage(loc);
			return;
		}

		Address assign = loc.getAssignment();
		if (assign == null)
			return;

		int slotIndex;
		slotIndex = findSlotIndex(addr, assign.getValue());
		if (slotIndex < 0)
			return;

		SelectrixBus bus = slotTable();
		int ind = slotIndex * 6;
		int byt, h, d;
		Direction dir;
		byt = bus.getValue(ind + 3);
		dir = ExtendedSlxUtils.decodeDirection(byt);
		d = ExtendedSlxUtils.decodeSpeedStep(addr, byt);
		d = toSpeedStep(loc, d);
		if (loc.getPriority() != d)
			updateItem(loc, d);
		if (loc.getStatus() != dir)
			updateItemMode(loc, dir);

		// Functions are rebuilt as bit 0 from the flag, bits 1-8 from byte 4 and bit 9 up from
		// byte 5. A set flag with bytes 0x05 and 0x01 gives 1|0x0A|0x200 = 0x20B.
		h = (bus.getValue(ind + 2) & 2) >>> 1;
		h |= bus.getValue(ind+4) << 1;
		d = bus.getValue(ind+5) << 9;
		writeFunctions(loc, h |	d);

		int i;
		Address next;
		h = 0;
		// h counts chain positions after the main address and advances even for addresses without
		// a slot.
		for (next = assign.getNext(); next != null; next = next.getNext()) {
			slotIndex = findSlotIndex(addr, next.getValue());
			if (slotIndex >= 0) {
				d = slotIndex * 6;
				i = (bus.getValue(d + 2) & 2) >>> 1;
				i |= bus.getValue(d+4) << 1;
				i |= bus.getValue(d+5) << 9;
				writeFunctionStates(loc, h, i);
			}
			h++;
		}
	}

	@Override
	protected void setFeedback(boolean on) {
		int value = on ? 0x80 : 0x40;
		writeRaw(firstBus(), 125, value);
		setAutoFeedback(on);
	}

	protected void writeMaskedValue(int address, int updateVal) {
		SelectrixBus bus = slotTable();
		// address/6 is the slot and address%6 the byte, so 27 is byte 3 of slot 4. The slot's
		// address is decoded from its current bytes 0-2. Each vehicle at that number with the same
		// protocol gets the value: its main address takes all bytes, later chain addresses take
		// only bytes 4 and 5, into state group f-1.
		int slot = address / 6;
		if (slot >= 16) {
			logger.config("Could not process outside slot range");
			return;
		}

		address = address % 6;
		if (address < 2)
			return;

		int i = slot*6, b, f, d, group;
		int afn;
		ProtocolAddress addr;
		ProtocolAddress assignAddr;
		Address assign;

		group = bus.getValue(i+0) & 0x0f;
		b = bus.getWord(i+1);
		assignAddr = ExtendedSlxUtils.decodeFunctionGroup(group, ExtendedSlxUtils.isFunctionOn(b));
		afn = ExtendedSlxUtils.decodeAddress(assignAddr, b);
		if (afn == 0)
			return;

		Collection<? extends Locomotive> locs = getVehiclesAt(afn);
		for (Locomotive loc2 : locs) {
			addr = loc2.getController();
			if (!isSameProtocol(addr, assignAddr))
				continue;

			assign = loc2.getAssignment();
			if (assign == null)
				continue;

			f = assign.indexOf(afn);
			if (f == 0) {
				switch (address) {
				case 0:
				case 1:
					continue;
				case 2:		// group
					setItemFlag(loc2, 0, (updateVal&2) != 0);
					break;
				case 3:		// speed/direction
					ProtocolAddress decoder = assignAddr;
					Direction h = ExtendedSlxUtils.decodeDirection(updateVal);
					d = ExtendedSlxUtils.decodeSpeedStep(decoder, updateVal);
					d = toSpeedStep(loc2, d);
					if (loc2.getPriority() != d)
						updateItem(loc2, d);
					if (loc2.getStatus() != h)
						updateItemMode(loc2, h);
					break;
				case 4:			// functions bits 1-8
					writeFunctionsAt(loc2, updateVal, 8, 1);
					break;
				case 5:			// functions bits 9-16
					writeFunctionsAt(loc2, updateVal, 8, 9);
					break;
				}
			} else if (f > 0) {
				switch (address) {
				case 0:
				case 1:
				case 2:
				case 3:
					continue;
				case 4:
					writeFunctionStatesRange(loc2, f-1, updateVal, 8, 1);
					break;
				case 5:
					writeFunctionStatesRange(loc2, f-1, updateVal, 8, 9);
					break;
				}
			}
		}
	}
}
