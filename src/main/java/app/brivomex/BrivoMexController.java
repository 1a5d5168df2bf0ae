/*
 * Talks to a slot-based command station through BrivoMexMessage exchanges and keeps slotTable in
 * step with the station's slots. At start the input is flushed and the hardware type is read from
 * slot 0. On extended hardware the IB peer configuration then sets boardConfig, and these two
 * values choose the opcodes and paths for slot lookup, function groups and programming. Outgoing
 * vehicle commands first find or activate a slot by decoder address through findSlot. Incoming
 * messages reach handleMessage, which updates the slot table and hands speed, function, accessory,
 * feedback and programming results to the base class.
 */
package app.brivomex;

import app.project.Version;
import app.control.AbstractDecoderController;
import app.control.AddressedItem;
import app.control.InterfaceSlot;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.StreamPair;
import app.control.SwitchData;
import app.control.VehicleInfo;
import dcc.packet.DccPacket;
import app.control.session.LocoCommand;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.ChildNode;
import app.railway.control.ConfigurationCommand;
import app.railway.control.TrackPosition;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.LocationRef;
import app.railway.control.Locomotive;
import app.railway.control.Occupancy;
import app.railway.control.Polarity;
import app.railway.control.TrackType;
import app.railway.control.Scheduler;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.ProtocolAddress;
import app.util.BitUtils;
import app.util.ImmutableSet;
import app.util.Sleeper;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drives a BrivoMex command station and mirrors its slots in slotTable, which maps decoder
 * addresses to slot numbers.
 */
public final class BrivoMexController extends AbstractDecoderController<SwitchData> {

	private static Logger LOG6 = Logger.getLogger(BrivoMexController.class.getName());

	/**
	 * Board version decoded from the peer configuration reply in logPeerConfig; null until that
	 * reply arrives, and while null hasIbFeature returns false for any version asked.
	 */
	private volatile Version boardConfig;
	/**
	 * Age in milliseconds after which isSlotStale treats a cached slot as old, so findSlot
	 * re-reads it for a locomotive with priority 0.
	 */
	private final int timeoutMillis = 30000;
	/**
	 * Starts as UNKNOWN and is replaced only by detectHardware; volatile so every thread sees the
	 * value detectHardware writes.
	 */
	private volatile CommandStationType hardwareType = CommandStationType.UNKNOWN;
	/**
	 * Chooses SW_ACK over SW_REQ in writeAccessory, which also changes how success is judged
	 * there.
	 */
	private final boolean ackMode;
	/**
	 * Enables LOCO_XADR in getLocoAddrCommand and the EXP_CMD function groups in setFunctionGroup.
	 */
	private final boolean extendedFunctions;
	/**
	 * Selects the 11-bit detector mask and the polarity bit in handleMultiSense.
	 */
	private final boolean largeAddresses;
	/**
	 * Accessory addresses pulsed by refreshSlots; when it is empty, feedback modules are polled
	 * instead.
	 */
	private final AddressRange addressRange;

	/**
	 * Local mirror of the station's slots, filled by readSlot and parseExpSlotData and changed by
	 * slot status messages; looked up by slot number in getSlot and by decoder address in
	 * getSlotByAddress.
	 */
	private final SlotTable slotTable;
	/**
	 * Its minimum is the base output number for Lissy and MARCo units, and its maximum is the
	 * delay argument for the task scheduled in handleLissyUnit.
	 */
	private final TimeoutRange addressSpace;

	private final Scheduler scheduler;

	/**
	 * Every outgoing message in this class goes through this object, whether as a plain exchange,
	 * an acknowledged send or a raw DCC packet.
	 */
	private final BrivoMexTrafficController messenger;


	/**
	 * All feature flags are read from the features object first; the receiver is built last and
	 * gets this controller, the stream pair and the echo mode.
	 */
	public BrivoMexController(StreamPair owner, BrivoMexFeatures connectionClass) {
		super(connectionClass, 16384, 2048);
		this.ackMode = connectionClass.isSwitchAck();
		this.extendedFunctions = connectionClass.isNewFunctions();
		this.largeAddresses = connectionClass.isRailcomPolarity();
		addressRange = connectionClass.getListener();
		slotTable = new SlotTable(128);
		addressSpace = TimeoutRange.DEFAULT;
		scheduler = connectionClass.getSettings().getBlockList().getScheduler();

		connectionClass.getHandler();
		BrivoMexEchoMode echoMode = connectionClass.getCurrentState();
		this.messenger = new BrivoMexReceiver(this, owner, connectionClass, echoMode);
	}


	@Override
	protected void initializeDevices() {
		messenger.closeOnce();
	}


	@Override
	protected void initLocomotives() throws IOException {
		// Order matters here: requestIbPeerStatus checks hardwareType, and only detectHardware
		// sets it.
		messenger.flushInput();
		detectHardware();
		requestIbPeerStatus();
	}


	@Override
	protected void initFeedbacks() {
		refreshSlots();
		LOG6.fine("All feedbacks have been read");
	}


	@Override
	protected void afterStart() {
		if (hasVehicles()) {
			if (LOG6.isLoggable(Level.CONFIG)) {
				LOG6.config(slotTable.toString());
			}
		}
	}


	/**
	 * With no accessory range configured, each feedback module from 1 up to getCurrentBlockIndex
	 * is polled through setTimeout, which sends only on extended hardware; otherwise every
	 * accessory in the range is pulsed.
	 */
	public void refreshSlots() {
		if (addressRange.isEmpty()) {
			int count = getCurrentBlockIndex();
			for (int i = 1; i <= count; i++) {
				setTimeout(i);
			}
		} else {
			requestSlotRange(addressRange);
		}
	}


	public final CommandStationType getHardwareType() {
		return hardwareType;
	}

	public TimeoutRange getAddressSpace() {
		return addressSpace;
	}

	public final int getTimeoutMillis() {
		return timeoutMillis;
	}


	@Override
	protected Outcome writeAccessory(SwitchData sm, boolean on) {
		int address = sm.getValue();
		if (on) {
			// Bit 11 carries the on flag: a value built by createAccessoryState for address 5
			// green (0x1004) goes out as 0x1804 when switched on.
			address |= 0b1000_0000_0000;
		}
		// When the opcode expects an acknowledgement only the code 0x7f counts as success;
		// otherwise the message goes through sendWithRetry with 10 as its retry argument, and a
		// zero result means failure.
		BrivoMexOpcode opCode = (ackMode ? BrivoMexOpcode.SW_ACK : BrivoMexOpcode.SW_REQ);
		BrivoMexMessage msgSndS = BrivoMexMessage.createSplitValue(opCode, address);
		boolean succ;
		if (opCode.expectsAck()) {
			int ack = messenger.sendAcknowledged(msgSndS);
			if (ack == 0x7f) {
				succ = true;
			} else {
				succ = false;
			}
		} else {
			int ack = messenger.sendWithRetry(msgSndS, 10);
			if (ack == 0) {
				succ = false;
			} else {
				succ = true;
			}
		}
		return succ ? Outcome.SUCCEEDED : Outcome.FAILED;
	}

	@Override
	protected SwitchData createAccessoryState(Address2 addr, int state, Controller controller) {
		// Packs the 1-based address into 11 bits as number minus 1 and sets bit 12 for green, the
		// layout handleSwitchRequest reads back; address 5 green gives 4 | 0x1000 = 0x1004.
		int value = (addr.getNumber()-1) & 0b111_1111_1111;
		if (addr.getDirection().isGreen()) {
			value = 0b1_0000_0000_0000 | value;
		}
		return SwitchData.of(value);
	}


	@Override
	public void sendMessage(Locomotive loc) {
		dispatchSlots(loc);
	}


	@Override
	public void setTimeout(int address) {
		// The module request is sent only when the detected hardware is extended; on other types
		// the call does nothing.
		if (getHardwareType().isExtended()) {
			requestFeedbackModule(address);
		}
	}


	/**
	 * Dispatches one incoming message by opcode. Vehicle, accessory and feedback handlers run only
	 * when that control type is enabled. Only ON and OFF set a power state, which is dispatched
	 * once after the switch.
	 */
	void handleMessage(BrivoMexMessage msg) {
		PowerState state = null;
		BrivoMexOpcode operation = msg.getType();
		switch (operation) {
		case ON: {
			state = PowerState.GO;
			break;
		}
		case OFF: {
			state = PowerState.STOP;
			break;
		}
		case SW_REP: {
			int switchNumber = msg.getWord(0, 1);
			// Bit 13 of the switch word separates accessory reports (clear) from sensor reports
			// (set); the latter go to handleInputReport exactly like INPUT_REP.
			if ((switchNumber & 0b0010_0000_0000_0000) == 0) {
				if (hasAccessories()) {
					handleSwitchCommand(switchNumber);
				}
			} else {
				if (hasFeedbacks()) {
					handleInputReport(switchNumber);

					if (LOG6.isLoggable(Level.FINE)) {
						LOG6.fine("INPUT_REP via SW_REP");
					}
				}
			}
			break;
		}
		case SW_REQ: {
			int switchAddress = msg.getWord(0, 1);
			// A request with bit 13 set carries no accessory and is ignored.
			if ((switchAddress & 0b0010_0000_0000_0000) == 0) {
				if (hasAccessories()) {
					handleSwitchRequest(switchAddress);
				}
			}

			break;
		}
		case SW_STATE: {
			if (hasAccessories()) {
				int switchNumber = msg.getWord(0, 1);
				handleSwitchState(switchNumber);
			}
			break;
		}
		case EXP_CMD: {
			if (hasVehicles()) {
				handleLocoFunction(msg);
			}
			break;
		}
		case LOCO_SND: {
			if (hasVehicles()) {
				updateSlotSpeed(msg.getData(0), msg.getData(1), 0b0101, 4);
			}
			break;
		}
		case LOCO_F912: {
			if (hasVehicles()) {
				updateSlotSpeed(msg.getData(0), msg.getData(1), 0b1001, 4);
			}
			break;
		}
		case LOCO_DIRF: {
			if (hasVehicles()) {
				updateDirectionFunctions(msg.getData(0), msg.getData(1));
			}
			break;
		}
		case LOCO_SPD: {
			if (hasVehicles()) {
				updateSpeed(msg.getData(0), msg.getData(1));
			}
			break;
		}
		case SL_RD_DATA: {
			int pxct1 = msg.getData(0);
			// Slot 124 is the programming slot that sendDccWrite and handleService write to; its
			// read data goes to handleCvReply and never into the slot table.
			if (pxct1 == 124) {
				handleCvReply(msg);
				break;
			}
			if (hasVehicles()) {
				// Index 0 means the slot number is the first data byte; RD_LIM_DATA passes 1
				// because its first byte is a master number.
				readSlot(msg, 0);
			}
			break;
		}
		case RD_LIM_DATA: {
			if (hasVehicles()) {
				readSlot(msg, 1);
			}
			break;

		}
		case SL_RD_DATA_EXP: {
			if (hasVehicles()) {
				parseExpSlotData(msg);
			}
			break;
		}
		case WR_SL_DATA:
		case WR_LIM_DATA:
		case WR_SL_DATA_EXP: {
			if (hasVehicles()) {
				if (LOG6.isLoggable(Level.FINE)) {
					LOG6.fine(msg.toString());
				}
			}
			break;
		}
		case SLOT_STAT1: {
			if (hasVehicles()) {
				handleSlotStatus(msg.getData(0), msg.getData(1));
			}
			break;
		}
		case LINK_SLOTS:
		case UNLINK_SLOTS: {
			hasVehicles();
			break;
		}
		case IMM_PACKET: {
			DccPacket dccMessage = msg.getImmediatePacket();
			// A null packet is only logged at FINE level.
			if (dccMessage != null) {
				decodePacket(dccMessage);
			} else {
				if (LOG6.isLoggable(Level.FINE)) {
					LOG6.fine("Unknown message: " + msg);
				}
			}
			break;
		}
		case PEER_XFER_OEM1:
		case SPCL_OEM1:
		case PEER_XFER: {
			// All three opcodes share the peer transfer layout; handleIbMessage drops any message
			// not marked as IB before it can reach handlePeerMessage.
			PeerTransferMessage ptm = PeerTransferMessage.parse(msg);
			if (ptm != null) {
				handleIbMessage(ptm);
			} else {
				if (LOG6.isLoggable(Level.FINE)) {
					LOG6.fine("Unknown peer " + msg);
				}
			}
			break;
		}
		case SPCL_OEM2: {
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("IB: " + msg);
			}
			break;
		}
		case MULTI_SENSE: {
			if (hasFeedbacks()) {
				handleMultiSense(msg);
			}
			break;
		}
		case MULTI_SENSE_L: {
			if (hasFeedbacks()) {
				handleMultiSenseLong(msg);
			}
			break;
		}
		case INPUT_REP: {
			int inputReport = msg.getWord(0, 1);
			if (hasFeedbacks()) {
				handleInputReport(inputReport);
			}
			break;
		}
		case LISSY_REP: {
			if (hasFeedbacks()) {
				handleLissyReport(msg);
			}
			break;
		}
		case BUSY: {
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("Busy");
			}
			break;
		}
		default: {
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine(msg.toString());
			}
		}
		}

		if (state != null) {
			dispatch(state);
		}
	}


	/**
	 * Sends MOVE_SLOTS and returns the slot parsed from an SL_RD_DATA reply. A LONG_ACK whose
	 * echoed opcode byte, with bit 7 set, equals MOVE_SLOTS means refusal and its error code is
	 * logged. Refusal, no reply and any other reply all yield null. findSlot moves a slot onto
	 * itself to activate it; dispatchSlots moves it to 0.
	 */
	private SlotInfo moveSlot(int fromSlotNumber, int toSlotNumber) {
		BrivoMexOpcode opCode = BrivoMexOpcode.MOVE_SLOTS;
		BrivoMexMessage msg = BrivoMexMessage.createFourByte(opCode, fromSlotNumber, toSlotNumber);
		BrivoMexMessage slotInfo = messenger.exchange(msg);
		SlotInfo info = null;
		if (slotInfo != null) {
			BrivoMexOpcode replyOpcode = slotInfo.getType();
			if (replyOpcode == BrivoMexOpcode.SL_RD_DATA) {
				info = parseSlotData(slotInfo);
			} else if ((replyOpcode == BrivoMexOpcode.LONG_ACK) && ((slotInfo.getUnsignedByte(1) | 0x80) == opCode.getCode())) {
				if (LOG6.isLoggable(Level.WARNING)) {
					LOG6.warning("Could not move slot, error code "+slotInfo.getUnsignedByte(2));
				}
			} else {
				if (LOG6.isLoggable(Level.WARNING)) {
					LOG6.warning("Wrong response on Slot request by address "+slotInfo);
				}
			}
		}
		return info;
	}

	/**
	 * Takes the cached slot, or reads it by address from the station. An inactive slot is moved
	 * onto itself, so the result may be null whenever the read or the move fails.
	 */
	private SlotInfo findSlot(Locomotive loc, int address) {
		SlotInfo slot = getSlotByAddress(address);
		// && binds tighter than ||: a missing entry always triggers a read, while age triggers one
		// only for priority 0.
		if (slot == null || loc.getPriority() == 0 && isSlotStale(slot)) {
			slot = readSlotByAddress(address);
			if (slot == null) {
				if (LOG6.isLoggable(Level.WARNING)) {
					LOG6.warning("Cannot find available slot for loc '"+loc.getName()+"' with address "+address);
				}
				return null;
			}
		}
		if (!slot.isActive()) {
			int slotNumber = slot.getNumber();
			slot = moveSlot(slotNumber, slotNumber);
		}
		return slot;
	}

	/**
	 * For each address in the locomotive's chain that has a cached slot, moves that slot to 0 and
	 * logs the returned slot number. The try sits inside the loop, so an IOException is reported
	 * and the next address is still handled.
	 */
	private void dispatchSlots(Locomotive loc) {
		for (Address address = loc.getAssignment(); address != null; address = address.getNext()) {
			AddressedItem slotByAddress = getSlotByAddress(address.getValue());
			if (slotByAddress != null) {
				int slotNumber = slotByAddress.getNumber();
				try {
					slotByAddress = moveSlot(slotNumber, 0);
					if (slotByAddress != null) {
						if (LOG6.isLoggable(Level.CONFIG)) {
							LOG6.config("Slot "+slotByAddress.getNumber()+" dispatched");
						}
					}
				} catch (Exception e) {
					// only an IOException is reported, anything else propagates
					if (!(e instanceof IOException)) {
						throw e;
					}
					handleIOException((IOException) e);
				}
			}
		}
	}

	/**
	 * Only cached slots that are active get the status; unknown addresses and inactive slots are
	 * skipped.
	 */
	private void applySlotState(Locomotive loc, SlotStatus status) {
		ProtocolAddress protocol = loc.getController();
		for (Address address = loc.getAssignment(); address != null; address = address.getNext()) {
			SlotInfo slotByAddress = getSlotByAddress(address.getValue());
			if (slotByAddress != null) {
				if (slotByAddress.isActive()) {
					int slotNumber = slotByAddress.getNumber();
					try {
						notifySlotChanged(slotNumber, status, protocol);
					} catch (Exception e) {
						// only an IOException is reported, anything else propagates
						if (!(e instanceof IOException)) {
							throw e;
						}
						handleIOException((IOException) e);
					}
				}
			}
		}
	}


	/**
	 * Sends a GREEN pulse to each accessory address from start to end inclusive, creating a
	 * DEFAULT-type controller for each one. The try wraps the whole loop, so the first IOException
	 * ends the sweep.
	 */
	private void requestSlotRange(AddressRange addressRange) {
		if (addressRange.isEmpty()) {
			return;
		}
		InterfaceSlot itemSlot = getSession().getWrapper(ControlType.ACCESSORIES);
		int switchTime = getLayout().getSwitchTime();
		try {
			for (int i = addressRange.getStart(); i <= addressRange.getEnd(); i++) {
				Address2 address = Address2.of(i, AccessoryState3.GREEN);
				Controller item = getControllers().createIntersection(address, AccessoryDeviceType.DEFAULT, itemSlot);
				sendAccessoryPulseChain(item, address.getDirection(), item.getAddressChain(), switchTime);
			}
		} catch (Exception e) {
			// only an IOException is reported, anything else propagates
			if (!(e instanceof IOException)) {
				throw e;
			}
			handleIOException((IOException) e);
		}
	}


	/**
	 * Unknown slot numbers are ignored; otherwise every vehicle found at the slot's decoder
	 * address is updated.
	 */
	private void updateSlotSpeed(int slotNumber, int speedValue, int functions, int shift) {
		SlotInfo slotInfo = getSlot(slotNumber);
		if (slotInfo != null) {
			writeFunctionsForAllRange(locosInSlot(slotInfo), slotInfo.getAddress(), speedValue, shift, functions);
		}
	}

	private void updateSpeed(int slotNumber, int speedValue) {
		SlotInfo slotInfo = getSlot(slotNumber);
		if (slotInfo != null) {
			for (Locomotive locomotive : locosInSlot(slotInfo)) {
				int address = slotInfo.getAddress();
				// Vehicles found at the address whose own address differs from the slot's are
				// skipped.
				if (getAddress((Assignable) locomotive) == address) {
					updateItem(locomotive, toSpeedStep(locomotive, getSpeedStepLimit(locomotive.getController(), speedValue)));
				}
			}
		}
	}

	/**
	 * Applies a reported function group to each vehicle whose address chain contains the slot's
	 * address. The first address writes at offset 0. A later one writes at cvMax +
	 * (index-1)*snddMax, so flag 10, steps 8, count 28 and index 2 give 10 + 1*8 = 18. A computed
	 * offset of 0 for a later address applies nothing.
	 */
	private void updateLocoFunction(int slotNumber, int function, int value) {
		SlotInfo slotInfo = getSlot(slotNumber);
		if (slotInfo == null) {
			return;
		}
		int address = slotInfo.getAddress();
		for (Locomotive locomotive : locosInSlot(slotInfo)) {
			Address addressGroup = locomotive.getAssignment();
			if (addressGroup == null) {
				continue;
			}
			// Only 0 and positive positions are handled; any other result leaves the vehicle
			// unchanged.
			int index = addressGroup.indexOf(address);
			if (index == 0) {
				applyFunctionBits(locomotive, function, value, 0);
			} else if (index > 0) {
				ProtocolAddress protocol = locomotive.getController();
				int maxSpeed = resolveCount(protocol);
				int cvMax = Math.min(protocol.getFlag(), maxSpeed);
				int snddMax = Math.min(protocol.getSteps(), maxSpeed);
				index--;
				int offset = cvMax + index * snddMax;
				if (offset > 0) {
					applyFunctionBits(locomotive, function, value, offset);
				}
			}
		}
	}

	private void updateDirectionFunctions(int slotNumber, int directionFunction) {
		SlotInfo slotInfo = getSlot(slotNumber);
		if (slotInfo == null) {
			return;
		}
		int address = slotInfo.getAddress();

		// Reorders the direction/function byte: bits 0–3 move to bits 1–4, bit 4 becomes bit 0,
		// and bit 5 gives the direction. For 0b110011 the functions become 0b00111 and the
		// direction BACKWARD.
		int functions = (directionFunction & 0b01111) << 1;
		if ((directionFunction & 0b10000) != 0) {
			functions |= 1;
		}
		for (Locomotive locomotive : locosInSlot(slotInfo)) {
			Address addressGroup = locomotive.getAssignment();
			if (addressGroup == null) {
				continue;
			}
			int index = addressGroup.indexOf(address);
			if (index == 0) {
				updateItemMode(locomotive, ((directionFunction & 0b100000) == 0 ?
						Direction.FORWARD : Direction.BACKWARD));
				writeFunctionsAt(locomotive, (long) functions, 5, 0);
			} else if (index > 0) {
				// A later chain address receives only functions, in the range for its position;
				// the direction stays that of the first address.
				writeFunctionStatesRange(locomotive, index - 1, functions, 5, 0);
			}
		}
	}

	private void handleLocoFunction(BrivoMexMessage msg) {
		int command = msg.getData(0);
		int slotNumber = msg.getData(1);
		// Command 32 carries a group code and 7-bit data for applyFunctionBits. Commands with bits
		// 1–3 clear carry a single function number in data 2 and 3, with its state in bit 4.
		if (command == 32) {
			updateLocoFunction(slotNumber, msg.getData(2), msg.getData(3));
		} else if ((command & 0b1110) == 0) {
			boolean on = (command & 0b1_0000) != 0;
			sendFunctionBit(slotNumber, msg.getWord(2, 3), on);
		}
	}

	/**
	 * Exactly five payload bytes are required. Report type 0 is a Lissy unit, 1 a programmer
	 * result and 15 a MARCo unit; other types are ignored.
	 */
	private void handleLissyReport(BrivoMexMessage message) {
		int msgSize = message.payloadLength();
		if (msgSize != 5) {
			if (LOG6.isLoggable(Level.WARNING)) {
				LOG6.warning("Illegal size of lissy report message: "+message);
			}
			return;
		}
		int type = message.getData(0);
		int val1 = message.getWord(2, 1);
		int val2 = message.getWord(4, 3);
		switch (type) {
		case 0: {
			handleLissyUnit(val1, val2);
			break;
		}
		case 1: {
			handleProgrammerResult(val1, val2);
			break;
		}
		case 15: {
			handleMarco(val1, val2);
			break;
		}
		}
	}

	private void handleLissyUnit(int val1, int val2) {
		TimeoutRange addressSpace = getAddressSpace();
		// Bit 13 says a direction is present and a clear bit 12 means inverted. The unit is the
		// low 12 bits added to the address space minimum, so unit 3 with minimum 1000 addresses
		// output 1003. val2 != 0 is passed as the output state, and a HandlerTask for the same
		// output is scheduled with the maximum as its delay argument.
		boolean hasDirection = (val1 & 0b10_0000_0000_0000) != 0;
		boolean inverted = (val1 & 0b01_0000_0000_0000) == 0;
		int unitAddress = val1 & 0b1111_1111_1111;
		int address = addressSpace.getMinimum() + unitAddress;
		int decoderAddress = val2 & 0b11_1111_1111_1111;

		applyToOutput(address, val2 != 0, LocationRef.create(decoderAddress, hasDirection ?
				(inverted ? Polarity.INVERTED : Polarity.NORMAL) : Polarity.UNKNOWN, true));
		scheduler.schedule(new HandlerTask(this, address), addressSpace.getMaximum());

		if (LOG6.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Lissy unit="+unitAddress);
			if (hasDirection) {
				sb.append(" (");
				if (inverted) {
					sb.append('<');
				} else {
					sb.append('>');
				}
				sb.append(')');
			}
			sb.append(", loc address="+decoderAddress);
			LOG6.info(sb.toString());
		}
	}

	/**
	 * Decodes unit and decoder address as handleLissyUnit does, but reads no direction and
	 * schedules no task.
	 */
	private void handleMarco(int val1, int val2) {
		int unitAddress = val1 & 0b1111_1111_1111;
		int address = getAddressSpace().getMinimum() + unitAddress;
		int decoderAddress = val2 & 0b11_1111_1111_1111;

		applyToAddress(address, LocationRef.create(decoderAddress));
		if (LOG6.isLoggable(Level.FINE)) {
			LOG6.info("MARCo unit="+unitAddress+", loc address="+decoderAddress);
		}
	}

	private void handleMultiSense(BrivoMexMessage message) {
		int msgSize = message.payloadLength();
		if (msgSize != 4) {
			if (LOG6.isLoggable(Level.WARNING)) {
				LOG6.warning("Illegal size of long multi sense message: "+message);
			}
			return;
		}
		int val1 = message.getWord(1, 0);
		int val2 = message.getWord(3, 2);

		// With largeAddresses the detector takes 11 bits and bit 11 carries polarity; otherwise it
		// takes 12 bits and polarity stays UNKNOWN. The type is val1 from bit 12 up, and only
		// types 0 and 1 are handled.
		int detectorNumber = val1 & (largeAddresses ? 0b111_1111_1111 : 0b1111_1111_1111);
		// Detector numbers from the wire start at 0, feedback offsets at 1.
		int feedbackAddress = detectorNumber + 1;
		ChildNode child = getCurrentBlock().getFeedbackAtOffset(feedbackAddress);
		int decoderAddress = BrivoMexUtils.decodeAddress(val2 & 0b11_1111_1111_1111);
		int type = val1 >>> 12;
		switch (type) {
		case 0: {
			applyChainIndex(child, decoderAddress);
			break;
		}
		case 1: {
			Polarity p;
			if (largeAddresses) {
				p = (val1 & 0b1000_0000_0000) != 0 ? Polarity.INVERTED : Polarity.NORMAL;
			} else {
				p = Polarity.UNKNOWN;
			}
			applyChainValue(child, decoderAddress, p);
			break;
		}
		}
	}


	private void handleMultiSenseLong(BrivoMexMessage message) {
		int msgSize = message.payloadLength();
		if (msgSize != 6) {
			if (LOG6.isLoggable(Level.WARNING)) {
				LOG6.warning("Illegal size of long multi sense message: "+message);
			}
			return;
		}
		// Same layout as the short form, except that the detector always takes 12 bits and the
		// type 1 polarity comes from bit 13 of the third word.
		int val1 = message.getWord(1, 0);
		int val2 = message.getWord(3, 2);
		int val3 = message.getWord(5, 4);

		int detectorNumber = (val1 & 0xfff);
		int feedbackAddress = detectorNumber + 1;
		ChildNode los = getCurrentBlock().getFeedbackAtOffset(feedbackAddress);
		int decoderAddress = BrivoMexUtils.decodeAddress(val2 & 0b11_1111_1111_1111);
		int type = val1 >>> 12;
		switch (type) {
		case 0: {
			applyChainIndex(los, decoderAddress);
			break;
		}
		case 1: {
			applyChainValue(los, decoderAddress,
					((val3 & 0b10_0000_0000_0000) != 0 ?
							Polarity.INVERTED : Polarity.NORMAL));
			break;
		}
		}
	}


	/**
	 * The low 11 bits select a pair of inputs, bit 12 picks the second of the pair and bit 11 is
	 * the state. For 0x1805 the pair value 5 gives 2*5+1 = 11, bit 12 makes it 12, and bit 11 sets
	 * it on.
	 */
	private void handleInputReport(int inputReport) {
		boolean on = (inputReport & 0b1000_0000_0000) != 0;
		int address = 2 * ((inputReport & 0b0111_1111_1111) + 1 - 1) + 1;
		if ((inputReport & 0b0001_0000_0000_0000) != 0) {
			address++;
		}
		setFunctionState(address, on);
		if (LOG6.isLoggable(Level.FINEST)) {
			LOG6.finest("Feedback "+address+" = "+(on ? 1 : 0));
		}
	}

	/**
	 * Reverses the reordering in updateDirectionFunctions: bit 0 goes to bit 4, bits 1–4 move to
	 * bits 0–3, and backward adds bit 5. Functions 0b00111 going forward give 0b10011.
	 */
	private int encodeFunctionBits(Direction direction, BitVector functionBits) {
		int functions = (int) functionBits.getBits(0, 5);
		int functionsHigh = (functions >>> 1 & 0b1111);
		if ((functions & 1) != 0) {
			functionsHigh |= 0b1_0000;
		}
		if (direction.isBackward()) {
			functionsHigh |= 0b10_0000;
		}
		return functionsHigh;
	}


	/**
	 * A status that is not known is neither sent nor stored. The local table is updated after the
	 * SLOT_STAT1 exchange whatever its reply.
	 */
	private void notifySlotChanged(int slotNumber, SlotStatus status, ProtocolAddress address) {
		if (status.isKnown()) {
			int flags = BrivoMexUtils.buildFlags(status, address);
			messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.SLOT_STAT1, slotNumber, flags));
			SlotInfo changed = slotTable.updateSlot(slotNumber, status);
			if (changed != null) {
				if (LOG6.isLoggable(Level.FINE)) {
					LOG6.fine("Slot changed: "+changed);
				}
			}
		}
	}


	private void handleSlotStatus(int slotNumber, int flags) {
		// Status bytes are decoded with a zero second byte, as in parseExpSlotData.
		SlotStatus slotStatus = BrivoMexUtils.decodeState(flags, 0);
		SlotInfo changed = slotTable.updateSlot(slotNumber, slotStatus);
		if (changed != null) {
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("Slot changed: "+changed);
			}
		}
	}

	private void handleSwitchRequest(int val1) {
		int address = ((val1 & 0b0111_1111_1111) + 1);
		boolean timeCode = (val1 & 0b0000_1000_0000_0000) != 0;
		// The acknowledge flag for applyAccessoryAspect is set only when bit 11 is set and the
		// hardware reports isIntellibox.
		boolean verifyDispatch = getHardwareType().isIntellibox();
		boolean ack = false;
		if (verifyDispatch && timeCode) {
			ack = true;
		}

		// Bit 12 set means GREEN, the same layout createAccessoryState writes.
		boolean state = (val1 & 0b0001_0000_0000_0000) != 0;

		applyAccessoryAspect(address, state ? AccessoryState3.GREEN : AccessoryState3.RED, DecoderProtocol.DEFAULT, ack, null);
	}


	private void handleSwitchCommand(int val1) {
		int address = ((val1 & 0b0111_1111_1111) + 1);
		boolean state = (val1 & 0b0000_1000_0000_0000) != 0;
		boolean output = (val1 & 0b0001_0000_0000_0000) != 0;
		// Acts only when bits 11 and 12 differ: bit 11 set gives RED, bit 12 set gives GREEN.
		if (state ^ output) {
			applyAccessoryAspect(address, state ? AccessoryState3.RED : AccessoryState3.GREEN, DecoderProtocol.DEFAULT, false, null);
		}
	}


	private void handleSwitchState(int switchNumber) {
		int address = (switchNumber & 0b0111_1111_1111) + 1;
		if (LOG6.isLoggable(Level.FINE)) {
			LOG6.fine("Switch with address "+address+" requested");
		}
	}


	private void detectHardware() {
		// Reads slot 0. A reply whose first data byte is 0 carries two identification bytes at
		// data 9 and 10 that pick the type. Unmatched bytes are logged and leave the DIGITRAX
		// default, which, like any match, is stored only if isKnown holds for it.
		BrivoMexMessage msgSlotData = BrivoMexMessage.createFourByte(BrivoMexOpcode.RQ_SL_DATA, 0, 0);
		BrivoMexMessage slotData = messenger.exchange(msgSlotData);
		if (slotData != null) {
			if (slotData.getType() == BrivoMexOpcode.SL_RD_DATA) {
				int commandStationId = slotData.getData(0);
				if (commandStationId == 0) {
					int id1 = slotData.getData(9);
					int id2 = slotData.getData(10);
					CommandStationType csType;
					csType = CommandStationType.DIGITRAX;

					if (id1 == 0b0100_1001/*(int)'I'*/ && id2 == 0b0100_0010/*(int)'B'*/) {
						csType = CommandStationType.INTELLIBOX;
					} else if (id1 ==0b1000100/*D*/ && id2 == 0b01010010/*R*/) {
						csType = CommandStationType.DR5000;
					} else if (id1 ==0b01011010/*Z*/ && id2 == 0b00100001/*!*/) {
						csType = CommandStationType.Z21;
					} else if (id1 ==0b01001000/*H*/ && id2 == 0b01000100/*D*/) {
						csType = CommandStationType.HDL;
					} else if (id1 ==0b00001000 && id2 == 0b1010111/*W*/) {
						csType = CommandStationType.DIGITRAX;
					} else {
						if (LOG6.isLoggable(Level.CONFIG)) {
							LOG6.config("ID1="+id1+", ID2="+id2);
						}
					}
					if (csType.isKnown()) {
						hardwareType = csType;
						sendText(csType.getLabel());
					}
				}
			}
		}

	}

	private void requestIbPeerStatus() {
		// Only extended hardware is asked. A reply that parses as a peer message goes through
		// handlePeerMessage, where a type 0x8 reply sets boardConfig.
		CommandStationType hardwareType = getHardwareType();
		if (hardwareType.isExtended()) {
			BrivoMexMessage peerRequest = BrivoMexMessage.createSpecialOem1(1, 'I', 'B', 0x6, new int[0]);
			BrivoMexMessage response = messenger.exchange(peerRequest);
			if (response != null) {
				PeerTransferMessage ptm = PeerTransferMessage.parse(response);
				if (ptm != null) {
					handlePeerMessage(ptm);
				}
			}
		}
	}


	/**
	 * Dispatches IB peer messages by type: 0x8 is configuration, 0x11 feedback module state, 0x13
	 * a module request that is only logged, and 0x15 a direction change.
	 */
	private void handlePeerMessage(PeerTransferMessage ptm) {
		if (!ptm.isIbMessage()) {
			LOG6.warning("Not an IB peer message");
			return;
		}
		int operation = ptm.getType();
		switch (operation) {
		case 0x8: {
			logPeerConfig(ptm);
			break;
		}
		case 0x11: {
			if (hasFeedbacks()) {
				handleFeedbackReport(ptm);
			}
			break;
		}
		case 0x13: {
			if (hasFeedbacks()) {
				if (LOG6.isLoggable(Level.FINE)) {
					int detectorNumber = ptm.getData(0);
					LOG6.fine("IB peer: Requesting status of feedback module "+(detectorNumber + 1));
				}
			}
			break;
		}
		case 0x15: {
			if (hasVehicles()) {
				handleDirectionChange(ptm);
			}
			break;
		}
		default: {
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("Unknown peer message: "+ptm);
			}
		}
		}
	}

	private void handleFeedbackReport(PeerTransferMessage ptm) {
		// Module numbers are stored 1-based. The 16-bit mask is built from data 5 as the high byte
		// and data 6 as the low byte, then bit-reversed by reverseShortBits before it is stored.
		int module = ptm.getData(0) + 1;
		int mask = BitUtils.reverseShortBits((ptm.getData(5) & 0xff) << 8 | ptm.getData(6) & 0xff);
		setFunctionValue(module, mask);
		if (LOG6.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder(128);
			sb.append("Feedback module=");
			sb.append(module);
			sb.append(", mask=");
			TextFormatter.appendBinary(sb, mask, 16);
			sb.append(" : ");
			ptm.appendTo(sb);
			LOG6.fine(sb.toString());
		}
	}

	private void handleDirectionChange(PeerTransferMessage ptm) {
		// A second byte other than 15 is logged, and the slot is still handled. Only vehicles
		// whose own address equals the slot's and whose direction isDirected are reversed.
		if (ptm.getData(1) != 15 && LOG6.isLoggable(Level.WARNING)) {
			LOG6.warning("Unknown direction change: "+ptm);
		}
		SlotInfo slotInfo = getSlot(ptm.getData(0));
		if (slotInfo == null) {
			return;
		}
		int address = slotInfo.getAddress();
		for (Locomotive locomotive : locosInSlot(slotInfo)) {
			if (getAddress((Assignable) locomotive) == address) {
				Direction direction = locomotive.getStatus();
				if (direction.isDirected()) {
					updateItemMode(locomotive, direction.reverse());
					if (LOG6.isLoggable(Level.FINE)) {
						LOG6.fine("Direction of vehicle "+locomotive.getName()+" changed by IMM.");
					}
				}
			}
		}
		LOG6.finest("Direction change processed");
	}

	private void logPeerConfig(PeerTransferMessage ptm) {
		StringBuilder sb = new StringBuilder();
		CommandStationType hardwareType = getHardwareType();

		// The top three nibbles of the KPU word give the version: 0x2105 becomes 2, 1, 0, the
		// value hasIbFeature compares against.
		int kpu = ptm.getDataWord(0);
		int ppu = ptm.getData(2);
		int lipu = ptm.getData(3);
		int dng = ptm.getData(4);

		if (hardwareType.isKnown()) {
			sb.append(hardwareType);
		}
		sb.append(" KPU=");
		TextFormatter.appendHexByte(sb, (byte) (kpu >> 8), ".");
		TextFormatter.appendHexByte(sb, (byte) (kpu), null);
		sb.append(", PPU=");
		TextFormatter.appendHexByte(sb, (byte) ppu, ".");
		sb.append(", LIPU=");
		TextFormatter.appendHexByte(sb, (byte) lipu, ".");
		sb.append(", DNG=");
		TextFormatter.appendHexByte(sb, (byte) dng, ".");
		boardConfig = Version.of(kpu >> 12, (kpu >> 8) & 0xf, (kpu >> 4) & 0xf);
		sendText(sb.toString());
	}


	public void requestFeedbackModule(int index) {
		// The request carries index - 1, so module 3 goes out as 2; handleFeedbackReport and the
		// 0x13 log add 1 back.
		BrivoMexMessage peerRequest = BrivoMexMessage.createSpecialOem1(1, 'I', 'B', 0x13, new int[] {index - 1});
		BrivoMexMessage response = messenger.exchange(peerRequest);
		if (response != null) {
			PeerTransferMessage ptm = PeerTransferMessage.parse(response);
			if (ptm != null) {
				handlePeerMessage(ptm);
			}
		}
	}


	private BrivoMexMessage buildMessage(LocoCommand payload, int... rest) {
		return BrivoMexMessage.createSpecialOem2(1, 'I', 'B', payload, rest);
	}

	/**
	 * Parses SL_RD_DATA (index 0) or RD_LIM_DATA (index 1) and stores the slot in slotTable either
	 * way. For a slot that is not FREE it also builds a VehicleInfo from the speed byte, the
	 * direction bit 5, and functions formed from the low nibble of the direction byte plus the
	 * byte at index+8 shifted up by 4. That VehicleInfo is sent by the protocol decoded from the
	 * status bytes.
	 */
	private SlotInfo readSlot(BrivoMexMessage response, int index) {
		int number = 0;
		if (index > 0) {
			number = response.getData(0);
		}
		int slotNumber = response.getData(index);
		// The address word spans data index+2 and index+7, and the status is decoded from index+1
		// and index+6.
		int decoderAddress = response.getWord(index+2, index+7);

		int decoderAddressLow = response.getData(index+1);
		int decoderAddressHigh = response.getData(index+6);
		SlotStatus slotStatus = BrivoMexUtils.decodeState(decoderAddressLow, decoderAddressHigh);

		SlotInfo info = new SlotInfo(slotNumber, decoderAddress, slotStatus);
		if (slotStatus == SlotStatus.FREE) {
			slotTable.put(info);
		} else {
			slotTable.put(info);
			int speedValue = response.getData(index+3);
			int directionF = response.getData(index+4);
			int functions = response.getData(index+8);
			boolean speedStep = (directionF & 0b10000) != 0;
			Direction direction = (directionF & 0b100000) == 0 ?
					Direction.FORWARD : Direction.BACKWARD;

			var functionBits = BitVector.of(speedStep, (functions << 4) | (directionF & 0b1111));
			ProtocolAddress address = BrivoMexUtils.decodeType(decoderAddressLow, decoderAddressHigh);
			VehicleInfo message = new VehicleInfo(decoderAddress, speedValue,
					direction, functionBits, true);
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("Slot loc Info "+message);
			}
			sendByProtocol(message, address.getProtocol());
		}
		if (LOG6.isLoggable(Level.FINE)) {
			StringBuilder sb = new StringBuilder();
			if (index > 0) {
				sb.append("Lim. Master="+number+", ");
			}
			sb.append("Slot="+slotNumber+" : "+slotStatus);
			LOG6.fine(sb.toString());
		}
		return info;
	}

	/**
	 * Builds an IB peer programming command, on the main track with the decoder address, otherwise
	 * on the programming track. Only reads and byte writes produce a message; any other command
	 * sends nothing. The CV index is split into bytes, so 1024 goes out as low 0 and high 4.
	 */
	private void sendDccFunctionWrite(int decoderAddress, TrackPosition holder,
			ConfigurationCommand function) {
		int index = holder.getIndex();
		int indexHigh = index >>> 8;
		int indexLow = index & 0xff;
		BrivoMexMessage message = null;
		if (holder.isMain()) {
			int addressHigh = decoderAddress >>> 8;
			int addressLow = decoderAddress & 0xff;
			if (function.isReadAction()) {
				message = buildMessage(LocoCommand.DCC_PDR, addressLow, addressHigh, indexLow, indexHigh);
			} else if (function.isWriteByte()) {
				message = buildMessage(LocoCommand.DCC_PD, addressLow, addressHigh, indexLow, indexHigh, function.getUnsignedValue());
			}
		} else if (function.isReadAction()) {
			message = buildMessage(LocoCommand.PT_DCCRB, indexLow, indexHigh);
		} else if (function.isWriteByte()) {
			message = buildMessage(LocoCommand.PT_DCCWD, indexLow, indexHigh, function.getUnsignedValue());
		}
		if (message != null) {
			sendProgrammingTask(message, decoderAddress, index);
		}
	}


	/**
	 * Writes a request into programming slot 124. The track byte is 0b100 for main or 0b1000
	 * otherwise, plus 0x20 unless it is a bit write and 0x40 unless it is a read. For CV 300 with
	 * value 200 the block is 299, and the flag byte is 16 | 2 = 18 (block bits 8–9 at bits 4–5,
	 * value bit 7 at bit 1). The remaining bytes are 43 and 72.
	 */
	private void sendDccWrite(int slotNumber, TrackPosition target, ConfigurationCommand function) {
		int block = target.getIndex() - 1;
		int val = function.getUnsignedValue();

		int track = 0;
		if (target.isMain()) {
			track = 0b100;
		} else {
			track = 0b1000;
		}
		if (!function.isWriteBit()) {
			track |= 0b100000;
		}
		if (!function.isReadAction()) {
			track |= 0b1000000;
		}
		int slotH = slotNumber >>> 7;
		int slotL = slotNumber & 0b111_1111;
		int targetType = target.getType().getValue();

		BrivoMexMessage message = BrivoMexMessage.createVariable(BrivoMexOpcode.WR_SL_DATA,
				124, track, 0, slotH, slotL, targetType,
				(block >>> 7 & 1) | (block >>> 4 & 0b110000) | (val >> 6 & 0b10), block & 0b1111111, val & 0b111_1111);

		sendProgrammingTask(message, slotNumber, block);
	}

	/**
	 * Tries up to four times, sleeping 500 ms after each zero reply, the last one included. Codes
	 * 1 and 64 are only logged. Code 127 and any other nonzero code report -1 for the CV through
	 * broadcastState, and for address 0 also through setFunctionValue.
	 */
	private void sendProgrammingTask(BrivoMexMessage message, int address, int cv) {
		int ack = 0;
		for (int i = 0; i < 4; i++) {
			ack = messenger.sendAcknowledged(message);
			if (ack != 0) {
				break;
			}
			Sleeper.sleepMillis(500L);
		}
		switch (ack) {
		case 0: {
			LOG6.warning("Programmer busy, task cannot execute.");
			break;
		}
		case 1: {
			LOG6.config("Programming task succesfull.");
			break;
		}
		case 64: {
			LOG6.config("Programming task accepted blind.!");
			break;
		}
		case 127: {
			LOG6.config("Programming task not implemented.");
			broadcastState(address, cv, -1);
			if (address == 0) {
				setFunctionValue(address, cv, -1);
			}
			break;
		}
		default: {
			if (LOG6.isLoggable(Level.WARNING)) {
				LOG6.warning("Programming error "+ack);
			}
			broadcastState(address, cv, -1);
			if (address == 0) {
				setFunctionValue(address, cv, -1);
			}
		}
		}
	}


	@Override
	protected boolean setAccessoryBits(Controller controller, int addressValue, int value) {
		// Accessory numbers are 1-based here and 0-based in the DCC packet, so 5 becomes 4.
		return messenger.sendPacket(DccPacket.newAspect(addressValue - 1, value));
	}


	private void handleIbMessage(PeerTransferMessage message) {
		if (message.isIbMessage()) {
			handlePeerMessage(message);
		} else {
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("Not an IB message "+message);
			}
		}
	}

	private boolean isSlotStale(SlotInfo slotInfo) {
		// With timeoutMillis 30000, a slot stamped at 10000 ms is stale from 40001 ms on.
		return slotInfo.getTimestamp() + getTimeoutMillis() < System.currentTimeMillis();
	}


	private SlotInfo readSlotByAddress(int address) {
		BrivoMexOpcode opCode = getLocoAddrCommand();
		// The address goes out as two 7-bit bytes, high first: 300 becomes 2 and 44.
		BrivoMexMessage msg = BrivoMexMessage.createFourByte(opCode, (address >>> 7) & 0b111_1111, address & 0b111_1111);
		BrivoMexMessage slotInfo = messenger.exchange(msg);
		SlotInfo info = null;
		if (slotInfo != null) {
			BrivoMexOpcode replyOpcode = slotInfo.getType();
			// Both plain and extended slot replies are accepted; a LONG_ACK echoing this opcode
			// means refusal and yields null.
			if (replyOpcode == BrivoMexOpcode.SL_RD_DATA || replyOpcode == BrivoMexOpcode.SL_RD_DATA_EXP) {
				info = parseSlotData(slotInfo);
			} else if (replyOpcode == BrivoMexOpcode.LONG_ACK && (slotInfo.getUnsignedByte(1) | 0x80) == opCode.getCode()) {
				if (LOG6.isLoggable(Level.WARNING)) {
					LOG6.warning("Could not read slot, error code "+slotInfo.getUnsignedByte(2));
				}
			} else {
				if (LOG6.isLoggable(Level.WARNING)) {
					LOG6.warning("Wrong response on Slot request by address "+slotInfo);
				}
			}
		}
		return info;
	}

	/**
	 * Without extendedFunctions the plain command is always used. With it, DIGITRAX and DR5000 use
	 * LOCO_XADR, and INTELLIBOX does so only from board version 2.0 on. Every other case,
	 * including an INTELLIBOX below 2.0 falling through, uses LOCO_ADDR.
	 */
	private BrivoMexOpcode getLocoAddrCommand() {
		if (!extendedFunctions) {
			return BrivoMexOpcode.LOCO_ADDR;
		}
		CommandStationType hardwareType = getHardwareType();
		switch (hardwareType) {
		case DIGITRAX:
		case DR5000: {
			return BrivoMexOpcode.LOCO_XADR;
		}
		case INTELLIBOX: {
			if (hasIbFeature(2, 0)) {
				return BrivoMexOpcode.LOCO_XADR;
			}
		}
		}
		return BrivoMexOpcode.LOCO_ADDR;
	}

	private SlotInfo getSlot(int slotNumber) {
		return slotTable.getAt(slotNumber);
	}

	private SlotInfo getSlotByAddress(int address) {
		SlotInfo info = null;
		// Addresses outside 1..maxAddress are never looked up and give null.
		if (address > 0 && address <= maxAddress) {
			info = slotTable.getById(address);
		}
		return info;
	}

	private ImmutableSet<? extends Locomotive> locosInSlot(SlotInfo slotInfo) {
		if (slotInfo == null) {
			return ImmutableSet.empty();
		}
		return getVehiclesAt(slotInfo.getAddress());
	}


	/**
	 * Sends one function number as two 7-bit bytes, with bit 4 of the first data byte as its
	 * state; function 29 goes out as 29 and 0, the form handleLocoFunction's single-function
	 * branch reads.
	 */
	private void sendExpFunction(int slotNumber, int value, boolean on) {
		int addressLow = value & 0b111_1111;
		int addressHigh = (value >>> 7) & 0b111_1111;
		int directionFlag = 0;
		if (on) {
			directionFlag = 0b1_0000;
		}
		messenger.exchange(BrivoMexMessage.createSixByte(BrivoMexOpcode.EXP_CMD, directionFlag,
				slotNumber, addressLow, addressHigh));
		if (LOG6.isLoggable(Level.FINE)) {
			LOG6.fine("F"+value+"="+on);
		}
	}

	@Override
	protected void handleService(TrackType function, int value) {
		// In IB peer mode the state goes out as a PEER_XFER_OEM2 byte, 0x41 for on and 0x40 for
		// off. Outside that mode, turning the service track off writes 0 into slot 124. Turning
		// any other track type on powers the track through flush.
		boolean intelliBoxMode = isIbPeerActive();
		boolean on = value != 0;
		if (intelliBoxMode) {
			int val = on ? 0b0100_0001 : 0b0100_0000;
			messenger.exchange(BrivoMexMessage.createVariable(BrivoMexOpcode.PEER_XFER_OEM2, 1, 'I', 'B', val));
		}
		if (function.isService()) {
			if (!intelliBoxMode && !on) {
				messenger.sendAcknowledged(BrivoMexMessage.createVariable(BrivoMexOpcode.WR_SL_DATA, 124, 0));
			}
		} else if (on) {
			flush();
		}
	}

	private boolean isIbPeerActive() {
		// True for extended hardware whose board version is below 2.0 or not yet known.
		return getHardwareType().isExtended() && !hasIbFeature(2, 0);
	}

	private void handleProgrammerResult(int encodedAddress, int cv) {
		// Only the low 12 bits of the first value are used, as the address whose occupancy is
		// cleared.
		applyToAddress(encodedAddress & 0b1111_1111_1111, Occupancy.none());
	}


	/**
	 * Any opcode other than the three slot replies yields null with a warning.
	 */
	private SlotInfo parseSlotData(BrivoMexMessage msg) {
		int index = 0;
		switch (msg.getType()) {
		case SL_RD_DATA:
			break;
		case RD_LIM_DATA: {
			index = 1;
			break;
		}
		case SL_RD_DATA_EXP: {
			return parseExpSlotData(msg);
		}
		default: {
			if (LOG6.isLoggable(Level.WARNING)) {
				LOG6.warning("Wrong response where slot expected "+msg);
			}
			return null;
		}
		}
		return readSlot(msg, index);
	}

	/**
	 * Reads the expanded slot layout: master, slot, status, the decoder address word from data 3
	 * and 4, and the step byte at data 6. The function word combines the reordered low byte, data
	 * 9 at bit 5, data 10 at bit 13 and data 11 at bit 21. It also takes bits 4, 5 and 6 of data
	 * 7, which land at bits 12, 20 and 28.
	 */
	private SlotInfo parseExpSlotData(BrivoMexMessage message) {
		int master = message.getData(0);
		int slotNumber = message.getData(1);
		int statusFlags = message.getData(2);
		int decoderAddress = message.getWord(3, 4);
		SlotStatus slotStatus = BrivoMexUtils.decodeState(statusFlags, 0);
		SlotInfo info = new SlotInfo(slotNumber, decoderAddress, slotStatus);
		if (slotStatus == SlotStatus.FREE) {
			slotTable.put(info);
		} else {
			slotTable.put(info);
			int stepMode = message.getData(6);
			int archFlags = message.getData(7);
			int flags = message.getData(8);
			Direction direction = (flags & 0b100000) == 0 ?
					Direction.FORWARD : Direction.BACKWARD;
			int lowFunctions = (flags >> 4 & 1) | (flags & 0b1111) << 1 | message.getData(9) << 5;
			BitVector functionBits = BitVector.ofWords(new long[] {message.getData(10) << 13 | lowFunctions
					| message.getData(11) << 21 | (archFlags & 0b10000) << 8 | (archFlags & 0b100000) << 15
					| (archFlags & 0b1000000) << 22});
			int addExtendedFlags = message.getData(12);
			// The first argument takes bit 6 of the flags byte as bit 3 and bits 4–6 of data 12 as
			// bits 0–2; the second is the low nibble of data 12.
			ProtocolAddress address = BrivoMexUtils.decodeMessageKind((flags & 0b100_0000) >> 3 | (addExtendedFlags & 0b111_0000) >> 4,
					addExtendedFlags & 0b1111);
			VehicleInfo vtContent = new VehicleInfo(decoderAddress, stepMode, direction, functionBits, true);
			if (LOG6.isLoggable(Level.FINE)) {
				LOG6.fine("Slot loc Info "+vtContent);
			}
			sendByProtocol(vtContent, address.getProtocol());
		}
		if (LOG6.isLoggable(Level.FINE)) {
			LOG6.fine("Master="+master+", Slot="+slotNumber+" : "+slotStatus);
		}
		return info;
	}

	@Override
	protected void initVehicle(Locomotive loco)
			throws IOException {
		// Sends speed and direction first, then functions. A vehicle at priority 0 with no
		// function set also has its active slots marked IDLE.
		int status2 = loco.getPriority();
		Direction direction = loco.getStatus();
		BitVector functions = loco.getSpeedProfile();
		sendMessageWithCount(loco, status2, direction);
		sendMessageWithHandler(loco, functions);
		if (status2 == 0 && !functions.isAnySet()) {
			applySlotState(loco, SlotStatus.IDLE);
		}
	}

	@Override
	public void cancelMessageFor(Locomotive loc, Direction direction) {
		// Only the first address of the chain is used, and only an active slot is changed; the
		// DIRF byte keeps the current functions with the new direction.
		Address assignment = loc.getAssignment();
		if (assignment != null) {
			SlotInfo slotInfo = findSlot(loc, assignment.getValue());
			if (slotInfo != null) {
				if (slotInfo.isActive()) {
					int slotNumber = slotInfo.getNumber();
					int functionBits = encodeFunctionBits(direction, loc.getSpeedProfile());
					messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_DIRF, slotNumber, functionBits));
					updateItemMode(loc, direction);
				}
			}
		}
	}

	@Override
	public void sendMessageWithHandler(Locomotive loco, BitVector functions) throws IOException {
		writeFunctionGroups(loco, functions);
	}

	@Override
	protected final boolean setSpeedStep(LocSpeedInfo m, int speed) throws IOException {
		return setSpeed(m, speed);
	}


	@Override
	protected boolean setFunctionGroup(Locomotive loco, int address, BitVector functions, int offset) {
		// Compares the requested functions with the locomotive's current ones group by group,
		// sends only the groups that differ, and returns whether anything was sent. Each DIRF byte
		// carries bit 5 from the current direction, because updateDirectionFunctions reads that
		// bit as direction.
		SlotInfo slotInfo = findSlot(loco, address);
		if (slotInfo != null && slotInfo.isActive()) {
			int slotNumber = slotInfo.getNumber();
			BitVector current = loco.getSpeedProfile();
			ProtocolAddress protocol = loco.getController();
			ProtocolAddress.AddressSkipMode skipMode = protocol.getSkipMode();
			int position;
			boolean changed;
			// For a later address in skip-first mode the group is 4 bits and is sent as it is.
			// Otherwise it is 5 bits, and bit 0 moves to bit 4 unless this is a later address in
			// first-last mode: 0b00011 becomes 0b10001.
			if (offset > 0 && skipMode.isSkipFirst()) {
				int group = (int) functions.getBits(offset, 4);
				if (group != (int) current.getBits(offset, 4)) {
					int dirf = loco.getStatus().isBackward() ? group | 0b10_0000 : group;
					messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_DIRF, slotNumber, dirf));
					changed = true;
				} else {
					changed = false;
				}
				position = offset + 4;
			} else {
				int group = (int) functions.getBits(offset, 5);
				if (group != (int) current.getBits(offset, 5)) {
					if (offset == 0 || !skipMode.isFirstLast()) {
						// move bit 0 up to bit 4
						group = group >>> 1 | (group & 1) << 4;
					}
					int dirf = loco.getStatus().isBackward() ? group | 0b10_0000 : group;
					messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_DIRF, slotNumber, dirf));
					changed = true;
				} else {
					changed = false;
				}
				position = offset + 5;
			}
			// The 4 bits after the DIRF group go out as LOCO_SND.
			int sound = (int) functions.getBits(position, 4);
			if (current.getBits(position, 4) != sound) {
				messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_SND, slotNumber, sound));
				changed = true;
			}
			position += 4;
			// From offset 0 the groups cover positions 9–12 (LOCO_F912), 13–19 (EXP_CMD group 8)
			// and 21–27 (group 9). Positions 12, 20 and 28 are packed by fromIndices and sent as
			// group 5 shifted by 4 when bits 1–3 of the packed values differ. Each function from
			// 29 up to the last index goes out through sendExpFunction.
			if (extendedFunctions) {
				int group = (int) functions.getBits(position, 4);
				if (current.getBits(position, 4) != group) {
					messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_F912, slotNumber, group));
					changed = true;
				}
				position += 4;
				int lowGroup = (int) functions.getBits(position, 7);
				if (current.getBits(position, 7) != lowGroup) {
					messenger.exchange(BrivoMexMessage.createSixByte(BrivoMexOpcode.EXP_CMD, 32, slotNumber, 8, lowGroup));
					changed = true;
				}
				position += 8;
				int highGroup = (int) functions.getBits(position, 7);
				if (current.getBits(position, 7) != highGroup) {
					messenger.exchange(BrivoMexMessage.createSixByte(BrivoMexOpcode.EXP_CMD, 32, slotNumber, 9, highGroup));
					changed = true;
				}
				position += 8;
				// the last bit of each of the three groups above
				int[] topBits = {position - 17, position - 9, position - 1};
				int top = (int) functions.fromIndices(topBits);
				if (((current.fromIndices(topBits) ^ top) & 0xeL) != 0L) {
					messenger.exchange(BrivoMexMessage.createSixByte(BrivoMexOpcode.EXP_CMD, 32, slotNumber, 5, top << 4));
					changed = true;
				}
				int maxIndex = loco.getFunctions().lastIndex();
				for (; position <= maxIndex; position++) {
					boolean state = functions.getBit(position);
					if (current.getBit(position) != state) {
						sendExpFunction(slotNumber, position, state);
						changed = true;
					}
				}
			} else {
				boolean useDcc;
				// DCC packets are used for DCC vehicles on extended hardware below board version
				// 2.0 or on the Digitrax family. Otherwise only the F9–F12 group is sent, as
				// LOCO_F912.
				if (protocol.getProtocol().isDcc()) {
					CommandStationType hardwareType = getHardwareType();
					if (hardwareType.isExtended()) {
						useDcc = !hasIbFeature(2, 0);
					} else {
						useDcc = hardwareType.isDigitraxFamily();
					}
				} else {
					useDcc = false;
				}
				int group = (int) functions.getBits(position, 4);
				if (current.getBits(position, 4) != group) {
					if (useDcc) {
						messenger.sendPacket(DccPacket.newF9toF12(address, group));
					} else {
						messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_F912, slotNumber, group));
					}
					changed = true;
				}
				position += 4;
				// The 8-bit groups F13–F20 and F21–F28 go out as DCC packets, then one
				// binary-state packet for each further changed function up to the last index.
				if (useDcc) {
					int lowGroup = (int) functions.getBits(position, 8);
					if (current.getBits(position, 8) != lowGroup) {
						messenger.sendPacket(DccPacket.newF13toF20(address, lowGroup));
						changed = true;
					}
					position += 8;
					int highGroup = (int) functions.getBits(position, 8);
					if (current.getBits(position, 8) != highGroup) {
						messenger.sendPacket(DccPacket.newF21toF28(address, highGroup));
						changed = true;
					}
					int maxIndex = loco.getFunctions().lastIndex();
					for (position += 8; position <= maxIndex; position++) {
						boolean state = functions.getBit(position);
						if (current.getBit(position) != state) {
							messenger.sendPacket(DccPacket.newBinaryFunction(address, position, state));
							changed = true;
						}
					}
				}
			}
			return changed;
		}
		return false;
	}


	final void clearLocation(int number) {
		// Sets the output off with an empty occupancy, the reverse of what handleLissyUnit
		// applies.
		applyToOutput(number, false, Occupancy.none());
	}

	public final boolean hasIbFeature(int majorVersion, int minorVersion) {
		// Returns false until logPeerConfig has stored a board version.
		Version layout2 = getLayout2();
		return layout2 != null && layout2.isAtLeast(majorVersion, minorVersion);
	}

	@Override
	public void readVehicle(Locomotive loco) {
		// Each read stores the slot through readSlot or parseExpSlotData; the returned values are
		// not kept here.
		for (Address address = loco.getAssignment(); address != null; address = address.getNext()) {
			readSlotByAddress(address.getValue());
		}
	}

	@Override
	public void stop() {
		// The power state is dispatched right after the exchange, whatever the reply; flush does
		// the same for ON.
		BrivoMexMessage message = BrivoMexMessage.createTwoByte(BrivoMexOpcode.OFF);
		messenger.exchange(message);
		dispatch(PowerState.STOP);
	}


	@Override
	public void flush() {
		messenger.exchange(BrivoMexMessage.createTwoByte(BrivoMexOpcode.ON));
		dispatch(PowerState.GO);
	}


	@Override
	public void sendRequest(Locomotive msg, TrackPosition holder,
			ConfigurationCommand function) {
		// The first track position toggles service mode. On the main track with an address above 0
		// the path depends on the hardware: IB peer commands on extended hardware below 2.0, a
		// slot write on other non-Digitrax types, and a raw DCC CV packet for DCC vehicles on the
		// Digitrax family. Off the main track, a command with an action goes to the programming
		// track with address 0.
		boolean hw = holder.isFirst();
		if (hw) {
			handleService(holder.getType(), function.getUnsignedValue());
		} else {
			boolean accessory = holder.isMain();
			if (accessory) {
				Address address = msg.getAssignment();
				int decoderAddress = (address != null ? address.getValue() : 0);
				if (decoderAddress > 0) {
					CommandStationType hardwareType = getHardwareType();
					if (hardwareType.isExtended() && !hasIbFeature(2, 0)) {
						sendDccFunctionWrite(decoderAddress, holder, function);
					} else if (!hardwareType.isDigitraxFamily()) {
						sendDccWrite(decoderAddress, holder, function);
					} else if (msg.getController().getProtocol().isDcc()) {
						int index = holder.getIndex();
						messenger.sendPacket(DccPacket.newCvOp(decoderAddress, index, function));
					}
				}
			} else if (function.getAction() != null) {
				if (isIbPeerActive()) {
					sendDccFunctionWrite(0, holder, function);
				} else {
					sendDccWrite(0, holder, function);
				}
			}
		}
	}

	@Override
	public void sendPacketRequest(Controller controller, TrackPosition holder,
			ConfigurationCommand function) {
		// On the main track the chain number plus 3 is the DCC address, so number 5 gives 8. Only
		// DEFAULT and ASPECT device types produce a packet; other types return without sending.
		if (holder.isFirst()) {
			handleService(holder.getType(), function.getUnsignedValue());
		} else {
			boolean mainTrack = holder.isMain();
			int decoderAddress = 0;
			if (mainTrack) {
				AddressChain chain = controller.getAddressChain();
				if (chain != null) {
					decoderAddress = chain.getNumber();
				}
				if (decoderAddress > 0 && getProtocolFor(controller).isDcc()) {
					decoderAddress += 3;
					int index = holder.getIndex();
					DccPacket packet;
					switch (controller.getDeviceType()) {
					case DEFAULT: {
						packet = DccPacket.newCvWrite(decoderAddress, index, function);
						break;
					}
					case ASPECT: {
						packet = DccPacket.newCvAccessory(decoderAddress, index, function);
						break;
					}
					default: {
						return;
					}
					}
					messenger.sendPacket(packet);
				}
			} else if (function.getAction() != null) {
				if (isIbPeerActive()) {
					sendDccFunctionWrite(0, holder, function);
				} else {
					sendDccWrite(0, holder, function);
				}
			}
		}
	}

	@Override
	protected final boolean canSetSpeed(LocSpeedInfo m) {
		// The message index is passed as the address. An active slot allows the speed, and a
		// changed direction is sent first as DIRF with the current function settings.
		int functions = m.getIndex();
		SlotInfo slotInfo = findSlot(m.getMessage(),  functions);
		if (slotInfo != null) {
			if (slotInfo.isActive()) {
				if (m.isDirectionChanged()) {
					int direction = encodeFunctionBits(m.getResolvedDirection(), m.getSettings());
					messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_DIRF,
							slotInfo.getNumber(), direction));
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean setSpeedSteps(LocSpeedInfo m, int speed) {
		// An active slot counts as success even when hasStep is false and no LOCO_SPD is sent.
		SlotInfo slotInfo = findSlot(m.getMessage(), m.getIndex());
		if (slotInfo != null && slotInfo.isActive()) {
			if (m.hasStep()) {
				messenger.exchange(BrivoMexMessage.createFourByte(BrivoMexOpcode.LOCO_SPD,
						slotInfo.getNumber(), speed));
			}
			return true;
		}
		return false;
	}


	@Override
	public void sendPacket(Controller controller) {
		for (AddressChain chain = controller.getAddressChain(); chain != null; chain = chain.getNext()) {
			// The wire address is 0-based, as in SW_REQ: number 13 asks for 12. Only the low 10 bits
			// are sent.
			int address = chain.getNumber() - 1;
			BrivoMexMessage message = BrivoMexMessage.createSplitValue(BrivoMexOpcode.SW_STATE, address & 0b11_1111_1111);
			messenger.sendAcknowledged(message);
		}
	}


	private void sendFunctionBit(int slotNumber, int decoderAddress, boolean state) {
		// Unknown slot numbers are ignored; otherwise the single function state goes to every
		// vehicle at the slot's address.
		SlotInfo slotInfo = getSlot(slotNumber);
		if (slotInfo != null) {
			writeFunctionsForCollection(locosInSlot(slotInfo), slotInfo.getAddress(), decoderAddress, state);
		}
	}


	/**
	 * Maps an EXP_CMD group code to a bit range. Code 0b0110 is the 5-bit group, reordered as in
	 * updateDirectionFunctions, and 0b0111, 0b1000 and 0b1001 are 7-bit groups at offset +5, +13
	 * and +21. Code 0b0101 rereads the current 17 bits from position 12, replaces bits 0, 8 and 16
	 * of them with data bits 4, 5 and 6, and writes them back at offset +12. Unknown codes change
	 * nothing.
	 */
	private void applyFunctionBits(Locomotive loco, int index, int data, int offset) {
		long functions = 0;
		int fLength = 0;
		switch (index) {
		case 0b0101: {
			functions = loco.getSpeedProfile().getBits(12, 17);
			functions = functions & ~0x10101L;
			if ((data & 0b0001_0000) != 0) {
				functions = functions | 1;
			}
			if ((data & 0b0010_0000) != 0) {
				functions = functions | 1<<8;
			}
			if ((data & 0b0100_0000) != 0) {
				functions = functions | 1<<16;
			}
			fLength = 17;
			offset += 12;
			break;
		}
		case 0b0110: {
			functions = ((data & 0b1111) << 1) | ((data & 0b10000) >>> 4);
			fLength = 5;
			break;
		}
		case 0b0111: {
			functions = data;
			fLength = 7;
			offset += 5;
			break;
		}
		case 0b1000: {
			functions = data;
			fLength = 7;
			offset += 13;
			break;
		}
		case 0b1001: {
			functions = data;
			fLength = 7;
			offset += 21;
			break;
		}
		default: {
			return;
		}
		}
		writeFunctionsAt(loco, functions, fLength, offset);
	}


	public final Version getLayout2() {
		return boardConfig;
	}


	/**
	 * Decodes a programming slot reply. A zero state gives CV -1. Otherwise the CV is 1 plus bits
	 * 11–12 of typeId moved to 8–9 and its low byte, so typeId 0x082B gives 1 + (256 | 43) = 300.
	 * An error code becomes the negative value; otherwise bit 8 of typeId becomes bit 7 of the
	 * value beside cvMsb. The decoder address is reported only when state bit 2 is set, and a
	 * reported 0 also goes to setFunctionValue.
	 */
	private void handleCvReply(BrivoMexMessage message) {
		int state = message.getData(1);
		int errorCode = message.getData(2);
		int decoderAddress = message.getWord(4, 3);
		int trackId = message.getData(5);
		int typeId = message.getWord(7, 6);
		int cvMsb = message.getData(8);
		int cv = 0;
		int cvValue = 0;
		int function = 0;
		if (state == 0) {
			cv = -1;
		} else {
			boolean ok = (state & 0b100) != 0;
			if (ok) {
				function = decoderAddress;
			}
			cv = 1 + ((typeId >>> 3 & 0b011_0000_0000) | (typeId & 0b1111_1111));
		}
		if (errorCode != 0) {
			if (LOG6.isLoggable(Level.WARNING)) {
				LOG6.warning(TextFormatter.toBinary(errorCode, 7, "Programm task failed with status "));
			}
			cvValue = -errorCode;
		} else {
			cvValue = (((typeId >>> 1) & 0b1000_0000) | cvMsb);
			if (LOG6.isLoggable(Level.CONFIG)) {
				LOG6.config("Address "+decoderAddress+" : CV "+cv+" = "+cvValue);
			}
		}
		broadcastState(function, cv, cvValue);

		if (function == 0) {
			setFunctionValue(function, cv, cvValue);
		}
	}

}
