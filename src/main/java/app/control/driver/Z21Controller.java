package app.control.driver;

import app.control.IntTable;
import app.control.InterfaceSlot;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.Scheduler;
import app.control.StreamPair;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.device.model.DeviceInfo;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.drawing.Color2;
import app.brivomex.AddressRange;
import app.brivomex.BrivoMexMessage;
import app.brivomex.BrivoMexOpcode;
import app.brivomex.BrivoMexUtils;
import app.project.Version;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.ChildNode;
import app.railway.control.ConfigurationCommand;
import app.railway.control.ControlType;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.IndexedTable;
import app.railway.control.LocationRef;
import app.railway.control.Locomotive;
import app.railway.control.MeasureUnit;
import app.railway.control.Occupancy;
import app.railway.control.Polarity;
import app.util.ImmutableList2;
import app.util.TextFormatter;
import dcc.packet.DccPacket;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.ProtocolAddress;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements the Z21 controller.
 *
 */

public final class Z21Controller extends AbstractLocoController<XbusConnection> {

	private static Logger log14 = Logger.getLogger(SerialSubModule.class.getName());

	/**
	 * This table translates a MM2 full step code to a protocol-independent
	 * step value.
	 */
	private static final IntTable speedSteps = new IntTable(0, 1, 5, 10,
			14, 19, 23, 28, 33, 37, 42, 46, 51, 55, 60, 65, 69, 74,	78, 83,
			87, 92, 97, 101, 106, 110, 115, 119, 124);

	/**
	 * The identifier for the channel. This device has only one Channel
	 */
	public static final ElementId channelId = ElementId.fromInt(1);

	/**
	 * The period of the channel timer; no timer if not positive.
	 */
	private final int channelPeriod;

	private final Scheduler scheduler;

	/**
	 * Flag whether BrivoMex switch requests are sent with acknowledgement
	 */
	private final boolean ackMode;

	/**
	 * The range of accessories to request
	 */
	private final AddressRange accessoryRange;

	/**
	 * Flag to check polarity
	*/
	private final boolean extendedAddresses;

	/**
	 * The underlying connection.
	 */
	private final XbusConnection connection;

	/**
	 * The map with all controller properties
	 */
	private final ConcurrentHashMap<String,Object> properties;

	/**
	 * The sensor scales
	 */
	private final ImmutableList2<ChannelInfo> sensorScales; // cached

	/**
	 * Construct a new controller.
	 * @param streams the streams to use
	 * @param settings  the settings to use
	 */

	public Z21Controller(StreamPair streams, Z21Settings settings) {
		super(settings);
		channelPeriod = settings.getEventInterval();
		// The scheduler exists only when the period is positive. The start and stop methods check
		// for null.
		scheduler = channelPeriod > 0 ? new Scheduler("Channel timer") : null;
		ackMode = settings.isSwitchAcknowledgement();
		accessoryRange = settings.getFeedbackAddress();
		extendedAddresses = settings.isRailcomPolarityAvailable();
		settings.clear();
		connection = new ForwardingHandler(this, streams, settings);
		properties = new ConcurrentHashMap<String,Object>(5);
		properties.put("name", "Z21");
		sensorScales = createSensorScales();
	}

	/**
	 * Send a accessory for Brivomex if the version is supported.
	 * @param address the accessory address in 0-based format
	 * @param state the new state
	 * @param coil if coil mode has to be changed
	 * @return constant indicating that the function was successful
	 */

	private Outcome sendAccessoryCommand(int address, AccessoryState3 state, boolean coil) {
		// The value is packed as bits 0 to 10 for the 0-based address, bit 11 for coil and bit 12
		// for green. Address 5, green, with coil gives 0x1805. Address bits above 10 are dropped.
		int value = address & 0x07ff;
		if (state.isGreen())
			value |= 0x1000;
		if (coil)
			value |= 0x0800;
		BrivoMexMessage msg = BrivoMexMessage.createSplitValue(ackMode ? BrivoMexOpcode.SW_ACK : BrivoMexOpcode.SW_REQ, value);
		connection.send(msg);
		return Outcome.SUCCEEDED;
	}

	/**
	 * Request the status of the accessories in a range.
	 * @param range numerical range of accessory addresses
	 */

	private void requestAccessories(AddressRange range) {
		if (range.isEmpty()) {
			return;
		}
		InterfaceSlot slot = getSession().getWrapper(ControlType.ACCESSORIES);
		// Each address gets a DCC accessory of the interface whose state is then read
		// (sendPacket = getAccessory).
		for (int i = range.getStart(); i <= range.getEnd(); i++){
			Address2 addr = Address2.of(i, AccessoryState3.GREEN);
			Controller c = getControllers().createIntersection(
					addr, AccessoryDeviceType.DEFAULT, slot);
			c.setProtocol(DecoderProtocol.DCC);
			sendPacket(c);
		}
	}

	/**
	 * Handle BrivoMex contact feedback.
	 * @param msg the message to handle
	 */

	private void handleBrivoMexFeedback(BrivoMexMessage msg) {
		if (msg.payloadLength() != 2) {
			if (log14.isLoggable(Level.WARNING))
				log14.warning("Illegal size of input report: " + msg);
			return;
		}
		// This unpacks the layout built by sendAccessoryCommand. The 11-bit field is doubled and
		// made 1-based, and bit 12 selects the second output. Value 0x1003 gives addr 3 * 2 + 1 +
		// 1 = 8 with state 0.
		int value = msg.getWord(0, 1);
		int s = (value & 0x0800) != 0 ? 1 : 0;
		int addr = ((value & 0x07ff) << 1) + 1;
		if ((value & 0x1000) != 0)
			addr++;
		setFunctionState(addr, s != 0);
		if (log14.isLoggable(Level.FINE))
			log14.fine("BrivoMex Feedback " + addr + " = " + s);
	}

	/**
	 * Handle BrivoMex feedback messages.
	 * @param msg the message to handle
	 */

	private void handleMultiSense(BrivoMexMessage msg) {
		if (msg.payloadLength() != 4) {
			if (log14.isLoggable(Level.WARNING))
				log14.warning("Illegal size of long multi sense message: " + msg);
			return;
		}
		// first extract all data
		int word1 = msg.getWord(1, 0);
		int word2 = msg.getWord(3, 2);
		// With extended addresses, bit 11 carries the polarity, so only 11 bits remain for the
		// node index. Node indexes are 1-based.
		int mask = extendedAddresses ? 0x07ff : 0x0fff;
		int index = (word1 & mask) + 1;
		ChildNode node = getCurrentBlock().getFeedbackAtOffset(index);
		int addr = BrivoMexUtils.decodeAddress(word2 & 0x3fff);
		// The top four bits of word1 give the event kind. Kinds other than 0 and 1 are dropped.
		switch (word1 >>> 12) {
		case 0: /* Arrived / removed */
			applyChainIndex(node, addr);
			break;
		case 1: /* Arrived / removed with polarity */
			Polarity pol = extendedAddresses ? ((word1 & 0x0800) != 0 ? Polarity.INVERTED
					: Polarity.NORMAL) : Polarity.UNKNOWN;
			applyChainValue(node, addr, pol);
			break;
		default:
			// ignored for the moment
		}
	}

	/**
	 * Send a flag configuration.
	 * @param rce whether the extended broadcast flags are set
	 */

	private void setBroadcastFlags(boolean rce) {
		// Bit 0 is always requested. The extended flags add 0x1000000 plus a station-dependent
		// part, giving 0x01090003 on a large station and 0x01010001 otherwise.
		int forward = 1;
		if (rce) {
			forward |= 0x1000000;
			forward |= isLargeStation() ? 0x00090003 : 0x00010001;
		}
		XpressNetMessage msg = requestMessageWithValue(
				MessageType.SET_BROADCAST_FLAGS, forward);
		connection.sendAndCheckReply(msg);
	}

	/**
	 * Handle BrivoMex feedback messages. This is a long version.
	 * @param msg the message to handle
	 */

	private void handleMultiSenseLong(BrivoMexMessage msg) {
		if (msg.payloadLength() != 6) {
			if (log14.isLoggable(Level.WARNING))
				log14.warning("Illegal size of long multi sense message: " + msg);
			return;
		}
		// first extract all data
		int word1 = msg.getWord(1, 0);
		int word2 = msg.getWord(3, 2);
		int word3 = msg.getWord(5, 4);
		ChildNode node = getCurrentBlock().getFeedbackAtOffset((word1 & 0x0fff) + 1);
		int addr = BrivoMexUtils.decodeAddress(word2 & 0x3fff);
		switch (word1 >>> 12) {
		case 0:
			applyChainIndex(node, addr);
			break;
		case 1:
			// In the long form the polarity comes from bit 13 of word3 and does not depend on
			// extendedAddresses. All 12 low bits of word1 form the index.
			Polarity pol = (word3 & 0x2000) != 0 ? Polarity.INVERTED :
				Polarity.NORMAL;
			applyChainValue(node, addr, pol);
			break;
		default:
			// ignored for the moment
		}
	}

	/**
	 * Encode a message or command.
	 * @param type the message code
	 * @param length the length of the buffer
	 * @return a buffer with the message
	 */

	private byte[] encodeMessage(MessageType type, int length) {
		int  value = type.getCode();
		byte data[] = new byte[length];
		// The message type code is stored little-endian in the first two bytes. Callers fill the
		// bytes from index 2 on.
		data[0] = (byte) value;
		data[1] = (byte) (value >> 8);
		return data;
	}

	/**
	 * Switch a function.
	 * @param addr the address in 0-based format
	 * @param fnNumber the (global) function number
	 * @param on the new function status
	 * @return {@code true} if the command succeeded
	 */

	private boolean sendLocoFunction(int addr, int fnNumber, boolean on) {
		// The 0-based address is split into high and low bytes. The data byte holds the function
		// number in bits 0 to 5 and the on state in bit 6, so F3 on gives 0x43. Numbers above 63
		// wrap.
		int msb = (addr >>> 8) & 0xff;
		int lsb = addr & 0xff;
		int data = fnNumber & 0x3f;
		if (on) {
			data |= 0x40;
		}
		return getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, 0xf8, msb, lsb, data);
	}

	/**
	 * Adjust the (MS)DCC speed step, converting it from a full MM2 based
	 * protocol-dependent step to the global, protocol-independent step.
	 *
	 * @param vehicle the loc or group to be adjusted
	 * @param step the speed step to be decremented if necessary
	 * @return the adjusted speed step
	 */

	private static int adjustSpeedStep(Locomotive vehicle, int step) {
		// Zero and negative steps (stop values) are passed through unchanged. Non-Motorola
		// decoders keep their step as is.
		if (step <= 0) {
			return step;
		}
		ProtocolAddress proto = vehicle.getController();
		if (proto instanceof MotorolaAddress) {
			MotorolaAddress ma = (MotorolaAddress) proto;
			switch (ma.getType()) {
			case OLD:
				break;
			case M27:
			case M28:
				// The index in speedSteps is the step number. sendLocoDirectionSpeed uses valueAt
				// for the reverse mapping.
				step = speedSteps.findIndex(step);
				break;
			default:
				// The step is halved, rounding up, so 5 becomes 3 and 6 becomes 3.
				step++;
				step >>= 1;
			}
		}
		return step;
	}

	/**
	 * Stop the channel timer.
	 */

	private void stopChannelTimer() {
		if (scheduler != null && !scheduler.isShutdown()) {
			scheduler.shutdown(50);
			log14.fine("Channel timer canceled");
		}
	}

	/**
	 * Create the default sensor scales.
	 * @return a list with the default scales
	 */

	private ImmutableList2<ChannelInfo> createSensorScales() {
		float supplyVoltages[] = { 12, 15, 22, 24, 28 }; // V
		float trackVoltages[] = { 10, 12, 19, 24, 28 }; // V
		Color2 voltageColors[] = { Color2.CRIMSON, Color2.GOLDENROD, Color2.DEFAULT_GREEN,
				Color2.GOLDENROD, Color2.CRIMSON };
		float currents[] = { 2, 2.5f, 3.5f }; // A
		Color2 currentColors[] = { Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON };
		float temperatures[] = { 40, 60, 100 };
		Color2 temperatureColors[] = { Color2.AZURE, Color2.BRIGHT_ORANGE, Color2.DEFAULT_RED };
		// Each threshold array needs one color per entry: five voltages with five colors, and
		// three currents and temperatures with three colors each.
		return ImmutableList2.of(
				ChannelInfo.createDefault(0, MeasureUnit.VOLTAGE_SUPPLY, supplyVoltages, voltageColors),
				ChannelInfo.createDefault(1, MeasureUnit.VOLTAGE_TRACK, trackVoltages, voltageColors),
				ChannelInfo.createDefault(2, MeasureUnit.CURRENT_FILTERED, currents, currentColors),
				ChannelInfo.createDefault(3, MeasureUnit.CURRENT_MAIN, currents, currentColors),
				ChannelInfo.createDefault(4, MeasureUnit.CURRENT_PROGRAM, currents, currentColors),
				ChannelInfo.createDefault(5, MeasureUnit.TEMPERATURE, temperatures, temperatureColors));
	}

	/**
	 * Start the channel timer if a period is configured.
	 */

	private void startChannelTimer() {
		if (scheduler != null && channelPeriod > 0) {
			scheduler.schedule(channelPeriod, new ProtocolRequestTask(this));
		}
	}

	/**
	 * Check if extra version information is available.
	 */

	private void checkExtraVersion() {
		XpressNetMessage msg = connection.sendMessage(Opcode.EXTRA1, 0x0a);
		if (msg != null && msg.getOpcode() == Opcode.EXTRA3) {
			if (msg.getDataByteAt(1) == 0x0a) { // code
				handleFirmwareVersion(msg);
			}
		}
	}

	/**
	 * Read the serial number. The call is blocking.
	 */

	private void readSerialNumber() {
		log14.finer("Retrieving serial number");
		XpressNetMessage msg = connection.sendAndWait(
				requestMessage(MessageType.GET_SERIAL));
		if (msg == null) {
			connection.throwTimeout();
		}
		int sn = msg.getDataUnsignedByteAt(0);
		if (log14.isLoggable(Level.CONFIG))
			log14.config(TextFormatter.toHexLong(sn, 4, "Serial: 0x"));
		properties.put("serial", (Integer) sn);
	}

	/**
	 * Handle CAN feedback.
	 * @param msg the message
	 */

	private void handleCanFeedback(XpressNetMessage msg) {
		if (msg.payloadLength() != 10) {
			if (log14.isLoggable(Level.WARNING))
				log14.warning("Illegal size of CAN feedback: " + msg);
			return;
		}
		// now decode, first extract address
		int address = msg.getDataIntAt(2);
		int index = msg.getDataByteAt(4);
		int dsize = msg.getDataByteAt(5);
		int port = msg.getDataIntAt(6);
		int tpos = address * 8 + index + 1;
		// A size of 1 means an accessory state in bit 12. A size of 0x11 means occupancy, where
		// port 0 means empty and otherwise each word holds a 14-bit id and a 2-bit position.
		if (dsize == 1) {
			boolean s = (port & 0x1000) != 0;
			setFunctionState(tpos, s);
		}
		else if (dsize == 0x11) {
			if (port == 0) {
				applyToAddress(tpos, Occupancy.none());
			}
			else {
				// The second id is built first so that it becomes the tail of the chain headed by
				// the port id. An id of 0 means there is no second entry.
				LocationRef next = null;
				int id = msg.getDataIntAt(8);
				if (id != 0) {
					next = LocationRef.createChained(id & 0x3fff,
							toFeedbackPosition(id >>> 14), null);
				}
				next = LocationRef.createChained(port & 0x3fff,
						toFeedbackPosition(port >>> 14), next);
				applyToOutput(tpos, true, next);
			}
		}
	}

	/**
	 * Send a logoff to the controller.
	 */

	private void sendLogoff() {
		connection.sendAndCheckReply(requestMessage(MessageType.LOGOFF));
	}

	/**
	 * Translate a position bitfield to a feedback position.
	 * @param pos two significant bits containing the position
	 * @return the translated position
	 */

	private static Polarity toFeedbackPosition(int pos) {
		// Only the two low bits count: 2 is normal, 3 is inverted, and 0 or 1 is unknown.
		switch (pos & 3) {
		case 2:
			return Polarity.NORMAL;
		case 3:
			return Polarity.INVERTED;
		default:
			return Polarity.UNKNOWN;
		}
	}

	/**
	 * Handle RM bus feedback.
	 * @param msg the message to handle
	 */

	private void handleRmBusFeedback(XpressNetMessage msg) {
		// The group byte is followed by five 16-bit words. Group g covers positions g * 5 + 1 to g
		// * 5 + 5, so group 1 covers 6 to 10.
		if (msg.payloadLength() != 11) { // 5 entries of 16 bit + group number
			log14.warning("Incorrect size of feedback message:" + msg);
			return;
		}
		// each message has 5 elements
		int group = msg.getDataByteAt(0);
		int index = 1;
		int tpos = group * 5 + 1;
		for (int i = 0; i < 5; i++) {
			int data = msg.getDataIntAt(index);
			setFunctionValue(tpos + i, data);
			index += 2;
		}
	}

	/**
	 * Request the system data. This call is blocking.
	 */

	private void requestSystemData() throws IOException {
		XpressNetMessage rply = connection.sendAndWait(
				requestMessage(MessageType.SYSTEM_DATA));
		if (rply != null) {
			handleSystemEvent(rply);
		}
	}

	/**
	 * Handle a change in version.
	 * @param msg the message to handle
	 */

	private void handleFirmwareVersion(XpressNetMessage msg) {
		if (msg.payloadLength() != 5) { // version is BCD encoded
			log14.warning("Incorrect firmware message:" + msg);
			return;
		}
		// Each byte holds two BCD digits, so 0x01 and 0x30 give version 1.30.
		int b2 = msg.getDataByteAt(2);
		int b3 = msg.getDataByteAt(3);
		Version version = Version.of((b2 >>> 4) * 10 + (b2 & 0xf),
				(b3 >>> 4) * 10 + (b3 & 0xf));
		properties.put("version", version);
		setInterface(version);
	}

	/**
	 * Handle a BrivoMex message. Most messages are handled as they would be on BrivoMex.
	 * @param msg the message to handle
	 */

	private void handleBrivoMexMessage(XpressNetMessage msg) {
		BrivoMexMessage brivomexMsg = BrivoMexMessage.readFrom(msg);
		if (brivomexMsg == null) {
			log14.warning("Incorrect BrivoMex message: " + msg);
			return;
		}

		// react to the various messages
		switch (brivomexMsg.getType()) {
		case INPUT_REP:
			// BrivoMex feedback and multi-sense are handled only on a large station and are ignored
			// otherwise.
			if (isLargeStation())
				handleBrivoMexFeedback(brivomexMsg);
			break;
		case MULTI_SENSE:
			if (isLargeStation())
				handleMultiSense(brivomexMsg);
			break;
		case MULTI_SENSE_L:
			if (isLargeStation())
				handleMultiSenseLong(brivomexMsg);
			break;
		case IMM_PACKET:
			DccPacket packet = brivomexMsg.getImmediatePacket();
			if (packet != null) {
				decodePacket(packet);
			} else if (log14.isLoggable(Level.FINE))
				log14.fine("Unknown message: " + brivomexMsg);
			break;
		default:
			if (log14.isLoggable(Level.FINE))
				log14.fine("Other BrivoMex message: " + brivomexMsg);
		}
	}

	/**
	 * Handle a RailCom event.
	 * @param msg the message to handle
	 */

	private void handleRailComEvent(XpressNetMessage msg) {
		if (msg.payloadLength() != 13) {
			if (log14.isLoggable(Level.WARNING))
				log14.warning("Illegal size of RailCom event: " + msg);
			return;
		}
		int addr = msg.getDataIntAt(0);
		if (log14.isLoggable(Level.CONFIG))
			log14.config("RailCom addr=" + addr);
	}

	/**
	 * Handle a system event. The measured values are dispatched as device data.
	 * @param msg the message to handle
	 */

	private void handleSystemEvent(XpressNetMessage msg) {
		if (msg.payloadLength() < 16) {
			log14.warning("Incorrect size of system event:" + msg);
			return;
		}
		// Raw values are in mA and mV and are divided by 1000 to give A and V, so 1500 becomes
		// 1.5. The channel numbers 0 to 5 must match the indexes in createSensorScales.
		int mainCurrent = msg.getDataIntAt(0);
		int progCurrent = msg.getDataIntAt(2);
		int filtCurrent = msg.getDataIntAt(4);
		int temp = msg.getDataIntAt(6);
		int supplyVolt = msg.getDataIntAt(8);
		float trackVolt = msg.getDataIntAt(10);
		int stateFlags = msg.getDataUnsignedByteAt(12);
		if ((stateFlags & 0x0004) != 0) {
			log14.config("Short circuit");
		}
		if ((stateFlags & 0x0020) != 0) {
			log14.config("In programming mode");
		}
		if ((stateFlags & 0x0100) != 0) {
			log14.config("Temperature too high " + temp + " C");
		}
		if ((stateFlags & 0x0200) != 0) {
			log14.config("Voltage too low " + supplyVolt / 1000f + " mV");
		}
		// now extract data from the fields
		ChannelValue supplyValue = new ChannelValue(0, supplyVolt / 1000f);
		ChannelValue trackValue = new ChannelValue(1, trackVolt / 1000f);
		ChannelValue filtValue = new ChannelValue(2, filtCurrent / 1000f);
		ChannelValue mainValue = new ChannelValue(3, mainCurrent / 1000f);
		ChannelValue progValue = new ChannelValue(4, progCurrent / 1000f);
		ChannelValue tempValue = new ChannelValue(5, temp);
		DeviceInfo data = DeviceInfo.createWith(channelId, supplyValue, trackValue,
				mainValue, progValue, filtValue, tempValue);
		sendGameEvent(DeviceGroup.createUnnamed(data));
	}

	/**
	 * Handle an incoming message. This is a wrapper which only forwards messages to a
	 * different handler, which depends on the message type.
	 * @param msg the message to handle
	 */

	private void handleXBusMessage(XpressNetMessage msg) {
		switch (msg.getOpcode()) {
		case LOC_INFO:
			handleLocoMessage(msg);
			break;
		case ACCESSORY_INFO:
			handleLocoSpeed(msg);
			break;
		case SERVICEX:
			handleServiceResponse(msg, 0);
			break;
		default:
			handleMessage(msg);
		}
	}

	@Override
	protected void initializeDevices() {
		// The logoff goes out before device initialization begins.
		sendLogoff();
		super.initializeDevices();
	}

	@Override
	protected void initLocomotives() throws IOException {
		// Clear input buffer
		connection.flushInput();
		// Read serial number
		readSerialNumber();
		// Read version info
		requestVersionInfo();
		// Read extra version info
		checkExtraVersion();

		// Broadcasts stay limited during initialization. afterStart enables the extended flags
		// once the base start has finished.
		setBroadcastFlags(false);
	}

	@Override
	protected void afterStart() {
		super.afterStart();
		setBroadcastFlags(true);
		startChannelTimer();
	}

	@Override
	protected void clearQueue() {
		// The timer is stopped before the base shutdown so that no system data request runs during
		// it.
		stopChannelTimer();
		super.clearQueue();
	}

	@Override
	public void queryAllAccessories() {
		// RM bus groups 0 and 1 are read before the accessory range and the CAN detector request.
		requestRmBus(0);
		requestRmBus(1);
		requestAccessories(accessoryRange);
		startLocTimer();
	}

	@Override
	protected Outcome writeAccessory(ProtocolConfig cfg, boolean state) {
		int addr = cfg.getProtocolId(); // this is the 0-based address
		// Bit 7 is always set and bit 3 carries the requested state. For bus protocols only bit 0
		// of the version is used, and it selects green or red.
		int data = cfg.getVersion() | 0x80;
		if (state) {
			data |= 0x08;
		}
		if (cfg.getProtocol().isBus()) {
			AccessoryState3 as = (data & 0x1) != 0 ? AccessoryState3.GREEN
				: AccessoryState3.RED;
			return sendAccessoryCommand(addr, as, state);
		}
		return getConnection().sendAndCheck(Opcode.SET_ACCESSORY2, addr >>> 8,
				addr & 0xff, data) ? Outcome.SUCCEEDED : Outcome.FAILED;
	}

	/**
	 * Create a request message.
	 * @param type the message type
	 * @return the corresponding message
	 */

	public XpressNetMessage requestMessage(MessageType type) {
		return XpressNetMessage.wrap(encodeMessage(type, 2), 0x02);
	}

	/**
	 * Create a request message.
	 * @param type the message type
	 * @param arg an integer argument
	 * @return the corresponding message
	 */

	public XpressNetMessage requestMessageWithInt(MessageType type, int arg) {
		byte data[] = encodeMessage(type, 3);
		data[2] = (byte) arg;
		return XpressNetMessage.wrap(data, 0x02);
	}

	/**
	 * Create a request message with a list of integers.
	 * @param type the message type
	 * @param args an integer array
	 * @return the corresponding message
	 */

	public XpressNetMessage requestMessageWithInts(MessageType type, int... args) {
		int len = args.length;
		byte data[] = encodeMessage(type, len + 2);
		for (int i = 0; i < len; i++) {
			data[i + 2] = (byte) args[i];
		}
		return XpressNetMessage.wrap(data, 0x02);
	}

	@Override
	protected final DecoderProtocol getAccessoryType(Controller c, int addr) {
		DecoderProtocol proto;
		if (c == null || (proto = c.getProtocol()).isDefault())
			proto = getLayout().getAccessoryProtocol();
		// only executed for short addresses mode
		if (addr < 256) {
			int mode = -1;
			switch (proto) {
			case DCC:
				mode = 0;
				break;
			case MOTOROLA:
				mode = 1;
				break;
			default:
				break;
			}
			if (mode >= 0) {
				connection.sendAndCheckReply(requestMessageWithInts(
					MessageType.SET_TURNOUT_MODE, addr >> 8, addr & 0xff, mode));
			}
		}
		return proto;
	}

	@Override
	public void setTimeout(int idx) {
		// Indexes above 5 refer to RM bus group 1, and all others to group 0.
		requestRmBus(idx > 5 ? 1 : 0);
	}

	@Override
	protected void programAccessoryMain(int addr, int cv, ConfigurationCommand command) {
		
		// The bit index is the 0-based accessory output, doubled. Bits 0 to 2 are kept in place,
		// the bits from 3 upward move up one place, and bit 3 is set for the command group. With
		// offset 0: addr 3 gives biddr 4 and data 0x0C, and addr 9 gives biddr 16 and data 0x28.
		int bitIndex = getAddressOffset() + addr - 1;
		int biddr = (bitIndex << 1);
		// move the upper address bits up by one
		int data = (biddr << 1) & 0xfff0;
		// Add low bits of the address
		data |= biddr & 0x07;
		// bit 3 1 rerquired for command group
		data |= 0x0008;
		// this is the value to send
		int val = cv - 1;
		// create and send the message
		XpressNetMessage msg = buildPomMessage(0x31, data, val, command);
		if (command.isReadAction()) {
			XpressNetMessage reply = getConnection().sendAndWait(msg);
			handleLocoCv(reply, addr, cv);
		}
		else if (getConnection().sendAndCheckReply(msg)) {
			log14.config("POM write accessory succeeded");
		} else {
			setFunctionValue(addr, cv, -1);
		}
	}

	@Override
	protected void handleServiceCv(XpressNetMessage msg, int id) {
		if (msg.getOpcode() == Opcode.SERVICEX && msg.getDataByteAt(1) == 0x14) {
			int data = msg.getDataWordAt(2);
			int status = msg.getDataByteAt(4);
			// The reply carries the 0-based CV, so 1 is added before it is reported.
			setFunctionValue(id, data + 1, status);
		} else
			log14.warning("Incorrect accessory CV message:" + msg);
	}

	@Override
	public void sendPacket(Controller c) {
		Opcode replyCode = Opcode.ACCESSORY_INFO;
		AddressChain ch = c.getAddressChain();
		while (ch != null) {
			// The wire address is 0-based after the offset is applied. A missing or wrong reply is
			// logged and the next address in the chain is still queried.
			int addr = ch.getNumber() + getAddressOffset() - 1;
			XpressNetMessage msg = connection.sendMessage(replyCode,
					addr >>> 8, addr & 0xff);
			if (msg != null && msg.getOpcode() == replyCode) {
				handleLocoSpeed(msg);
			} else {
				log14.warning("Unexpected response: " + msg);
			}
			ch = ch.getNext();
		}
	}

	@Override
	protected boolean sendLocoSpeed(LocSpeedInfo info, int direction, int msb, int lsb) {
		ProtocolAddress decoder = info.getDecoder();
		int len;
		int speed;
		if (decoder instanceof MotorolaAddress) {
			MotorolaAddress address = (MotorolaAddress) decoder;
			int steps;
			switch (address.getType()) {
			case OLD:
				steps = 14;
				len = 0x10;
				break;
			case M27:
			case M28:
				steps = 0x7e;
				len = 0x13;
				// M27 and M28 steps are mapped through speedSteps, so step 2 becomes 5. Other
				// Motorola types double the step, so 5 becomes 10. Zero stays zero in both cases.
				if (direction > 0) {
					direction = speedSteps.valueAt(direction);
				}
				break;
			default:
				steps = 28;
				len = 0x12;
				if (direction > 0) {
					direction <<= 1;
				}
				break;
			}
			speed = DecoderUtils.nextStep(direction, steps);
		} else {
			/*
			 * For DCC numerical steps correspond exactly to the codes for the
			 * protocol, as stored in the protocol object.
			 */
			int dcode = decoder.getNumber(); // protocol acts as code
			len = DecoderUtils.codeToBitCount(dcode); // number of bits speed
			speed = DecoderUtils.nextStep(direction, dcode);
		}
		// bit 7 of the speed byte marks forward, as handleLocoMessage reads it back
		if (info.isForward()) {
			speed |= 0x80;
		}
		return getConnection().sendAndCheck(Opcode.SET_LOCOMOTIVE, len, msb, lsb, speed);
	}

	@Override
	protected boolean setFunctionGroup(Locomotive vehicle, int addr, BitVector fns, int group)
	{
		addr = DecoderUtils.encodeAddress(addr);
		setAddressMode(vehicle, addr);
		ProtocolAddress decoder = vehicle.getController();

		/*
		 * Limit the number of functions for the protocol.
		 */
		int limit = resolveCount(decoder);

		/*
		 * Compare the new function states with the last ones of the vehicle
		 * and send only the changed functions.
		 */
		BitVector oldFns = vehicle.getSpeedProfile();
		IndexedTable fset = vehicle.getFunctions();

		int index = 0;
		int offset = 0;
		boolean success = false;

		// Index and group advance together. The count is limited by the decoder flag, by limit and
		// by the last defined function plus 1. Only functions whose state differs from the stored
		// one are sent, so success stays false when nothing changed.
		if (group == 0) {
			/*
			 * This is the base group. Transmit the functions sequentially.
			 */
			int nrFs = Math.min(decoder.getFlag(), limit);
			nrFs = Math.min(fset.lastIndex() + 1, nrFs);
			while (index < nrFs) {
				if (fset.get(group) != null) {
					boolean fst = fns.getBit(group);
					if (oldFns.getBit(group) != fst) {
						success |= sendLocoFunction(addr, index, fst);
					}
				}
				index++;
				group++;
			}
		} else {
			ProtocolAddress.AddressSkipMode mode = decoder.getSkipMode();
			int nrFs = decoder.getSteps();
			nrFs = Math.min(nrFs, limit); // limit
			// In first-last mode, the last function of the group is sent as function 0 and then
			// left out of the loop.
			if (mode.isFirstLast()) {
				int gid = group + nrFs - 1;
				if (fset.get(gid) != null) {
					boolean fst = fns.getBit(gid);
					if (oldFns.getBit(gid) != fst) {
						success |= sendLocoFunction(addr, 0, fst);
					}
				}
				nrFs--;
			}
			// Any mode other than normal shifts the function numbers up by one.
			if (!mode.isNormal()) {
				offset = 1;
			}
			while (index < nrFs) {
				if (fset.get(group) != null) {
					boolean fst = fns.getBit(group);
					if (oldFns.getBit(group) != fst) {
						success |= sendLocoFunction(addr, offset + index, fst);
					}
				}
				index++;
				group++;
			}
		}
		return success;
	}

	@Override
	protected final XbusConnection getConnection() {
		return connection;
	}

	/**
	 * Create a request message.
	 * @param type the message type
	 * @param arg an integer argument
	 * @return the corresponding message
	 */

	public XpressNetMessage requestMessageWithValue(MessageType type, int arg) {
		int value = arg;
		byte data[] = encodeMessage(type, 6);
		// The 32-bit argument is written little-endian, so 0x01090003 becomes 03 00 09 01 after
		// the two type bytes.
		data[2] = (byte) value;
		data[3] = (byte) (value >> 8);
		data[4] = (byte) (value >> 16);
		data[5] = (byte) (value >> 24);
		return XpressNetMessage.wrap(data, 0x02);
	}

	@Override
	protected void programCv(int id, int cv, ConfigurationCommand command) {
		XpressNetMessage msg = buildCvMessage(cv, command);
		if (msg != null) {
			XpressNetMessage rsp = getConnection().sendAndWait(msg);
			handleLocoCv(rsp, id, cv);
		} else {
			setFunctionValue(id, cv, -1);
		}
	}

	@Override
	protected void handleServiceResponse(XpressNetMessage msg, int id) {
		if (msg.getOpcode() == Opcode.SERVICEX && msg.getDataByteAt(1) == 0x14) {
			int data = msg.getDataWordAt(2);
			int status = msg.getDataByteAt(4);
			broadcastState(id, data + 1, status);
		} else
			log14.warning("Incorrect vehicle CV message:" + msg);
	}

	@Override
	public void cancelMessage(Locomotive vehicle) {
		int adr = getAddress((Assignable) vehicle) & 0x3fff;
		XpressNetMessage msg = getConnection().sendMessage(Opcode.GET_LOCOMOTIVE, 0xf0,
				adr >>> 8, adr & 0xff);
		if (msg != null && msg.getOpcode() == Opcode.LOC_INFO) {
			handleLocoMessage(msg);
		} else {
			log14.warning("Wrong message received for getVehicle: " + msg);
		}
	}

	@Override
	protected int encodeBitCommand(int speed, boolean dir) {
		// Only 3 speed bits are kept, and bit 3 is the direction, so speed 5 with dir gives 13.
		speed &= 7;
		if (dir) {
			speed |= 8;
		}
		return speed;
	}

	@Override
	protected void programPomVehicleCv(int id, int cv, ConfigurationCommand command)
	{
		int data = DecoderUtils.encodeAddress(id);
		XpressNetMessage msg = buildPomMessage(0x30, data, cv - 1, command);
		if (command.isReadAction()) {
			XpressNetMessage reply = getConnection().sendAndWait(msg);
			handleVehicleCv(reply, id, cv);
		} else if (getConnection().sendAndCheckReply(msg)) {
			log14.config("POM write vehicle succeeded");
		} else {
			broadcastState(id, cv, -1);
		}
	}

	@Override
	protected void programLocoCv(int id, int cv, ConfigurationCommand command) {
		XpressNetMessage msg = buildCvMessage(cv, command);
		if (msg != null) {
			XpressNetMessage reply = getConnection().sendAndWait(msg);
			handleVehicleCv(reply, id, cv);
		} else {
			broadcastState(id, cv, -1);
		}
	}

	protected final void setAddressMode(Locomotive vehicle, int adr) 
	{
		// Only addresses below 256 are treated as short addresses.
		if (adr < 256) {
			onVehicleSelected(vehicle, adr);
		}
	}

	@Override
	protected XpressNetMessage buildCvWrite(int cv, int value) {
		// CVs are 1-based for callers and 0-based on the wire, so CV 1 is sent as 0, 0.
		int val = cv - 1;
		return XpressNetMessage.build(Opcode.CV_WRITEX, 0x12, val >> 8, val & 0xff,
				value);
	}

	/**
	 * Handle incoming message. This is a simple dispatcher.
	 * @param packet the incoming message
	 */

	final void handleLocoFunction(XpressNetMessage packet) {
		MessageType type = MessageType.fromCode(packet.getDataInt());
		switch (type) {
		case CAN_DETECTOR:
			handleCanFeedback(packet);
			break;
		case SYSTEM_EVENT:
			handleSystemEvent(packet);
			break;
		case RAILCOM_EVENT:
			handleRailComEvent(packet);
			break;
		case BRIVOMEX_RX:
		case BRIVOMEX_LAN:
			handleBrivoMexMessage(packet);
			break;
		case BRIVOMEX_TX:
			// Echoes of transmitted BrivoMex messages are ignored.
			break;
		case RMBUS_EVENT:
			handleRmBusFeedback(packet);
			break;
		case XBUS:
			handleXBusMessage(packet);
			break;
		default:
			logUnhandled(packet);
		}
	}

	@Override
	protected final void onVehicleSelected(Locomotive vehicle, int adr){
		int mode = -1;
		switch (vehicle.getController().getProtocol()) {
		case DCC:
			mode = 0;
			break;
		case MOTOROLA:
		case MFX:
			mode = 1;
			break;
		default:
			break;
		}
		if (mode >= 0) {
			connection.sendAndCheckReply(requestMessageWithInts(
					MessageType.SET_LOCOMOTIVE_MODE, adr >> 8, adr & 0xff,
					mode));
		}
	}

	/**
	 * Handle a message. These messages are sent as a result of a control
	 * operation.
	 * @param msg the message to handle
	 */

	protected final void handleLocoSpeed(XpressNetMessage msg) {
		// The 0-based wire address becomes the 1-based position, minus the offset.
		int tpos = msg.getDataWordAt(1) + 1 - getAddressOffset();
		int state = msg.getDataByteAt(3);
		updateAccessorySignal(tpos, state, false);
	}

	/**
	 * Request the system data from the channel timer.
	 */

	void cancelLocTimer() {
		try {
			requestSystemData();
		} catch(EOFException e) {
			stopChannelTimer();
			handleIOException(e);
		} catch (IOException e) {
			stopChannelTimer();
			log14.warning("Channels could not be checked:" + e);
			handleIOException(e);
		} catch (Exception e) {
			log14.severe("Unexpected exception in channel timer task:" + e);
		}
	}

	@Override
	protected ModuleGroup createDescription(String name) {
		ModuleDescriptor desc = ModuleDescriptor.create(channelId,
				new HashMap<String,Object>(properties), sensorScales);
		return ModuleGroup.createWith(name, desc);
	}

	/**
	 * Handle a message. These messages are sent as a result of a control
	 * operation.
	 * @param msg the message to handle
	 */

	protected final void handleLocoMessage(XpressNetMessage msg) {
		// The address uses 14 bits, and bit 7 of the step byte means forward.
		int address = msg.getDataWordAt(1) & 0x3fff;
		int decMode = DecoderUtils.decoderTypeToCode(msg.getDataByteAt(3) & 0x07);
		int step = msg.getDataByteAt(4);
		int steps = DecoderUtils.decrementStep(step & 0x7f, decMode);
		Direction dir = (step & 0x80) != 0 ? Direction.FORWARD : Direction.BACKWARD;
		int b0 = msg.getDataByteAt(5);
		// Function bits are repacked so that bit n of fns is function n: bit 4 of byte 5 becomes
		// F0 and its low nibble becomes F1 to F4. Bytes 6, 7 and 8 then follow at bits 5, 13 and
		// 21. For example, byte 5 = 0x13 gives fns = 1 | (3 << 1) = 0x07, that is F0, F1 and F2.
		long fns = (b0 >>> 4) & 1;
		fns |= (b0 & 0xf) << 1;
		b0 = msg.getDataByteAt(6);
		fns |= b0 << 5;
		b0 = msg.getDataByteAt(7);
		fns |= b0 << 13;
		fns |= (long) msg.getDataByteAt(8) << 21;
		// update all matching vehicles
		for (Locomotive vh : getVehiclesAt(address)) {
			// List all addresses for this vehicle
			Address addresses = vh.getAssignment();
			if (addresses == null) {
				continue;
			}
			int index = addresses.indexOf(address);
			// Index 0 is the primary address, which carries speed, direction and functions. Later
			// addresses each carry a further function set at index - 1. Addresses not assigned to
			// the vehicle are skipped.
			if (index == 0) {
				if (vh.isReversed()) {
					setItemValueMode(vh, adjustSpeedStep(vh, steps), dir);
				}
				writeFunctions(vh, fns);
			}
			else if (index > 0) {
				writeFunctionStates(vh, index - 1, fns);
			}
		}
	}

	/**
	 * Send a request for information on the CAN detectors. The
	 * reply is sent as an event.
	 */

	public void startLocTimer() {
		connection.sendAndCheckReply(
				requestMessageWithInts(MessageType.CAN_DETECTOR, 0, 0, 0xd0));
	}

	@Override
	protected XpressNetMessage buildCvRead(int cv) {
		int val = cv - 1;
		return XpressNetMessage.build(Opcode.CV_WRITE, 0x11, val >> 8, val & 0xff);
	}

	/**
	 * Send a request for information on the RM bus detectors. The reply is sent
	 * as an event.
	 * @param idx the group index (0 or 1)
	 */

	public void requestRmBus(int idx) {
		XpressNetMessage rply = connection.sendAndWait(
				requestMessageWithInt(MessageType.RMBUS_DATA, idx));
		if (rply != null) {
			handleRmBusFeedback(rply);
		}
	}

}
