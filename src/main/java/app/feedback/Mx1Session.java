/*
 * Drives a command station over a request/reply link: requests are built as Mx1Message objects,
 * exchanged through link, and each reply is decoded by a handler that reads fixed byte offsets and
 * hands the result to base-class methods such as broadcastState, setFunction,
 * applyAccessoryAspect, sendByProtocol and dispatch. Unsolicited events arrive through
 * dispatch(Mx1Message), which answers them on the link and then routes them by message type and
 * opcode. initLocomotives opens the link and runs the start-up requests in a fixed order before
 * starting the refresh timer and registering the listener; clearQueue undoes the last two. Decoder
 * and accessory addresses travel as a 16-bit word whose low 14 bits are the address and whose top
 * two bits mark DCC or Motorola.
 */
package app.feedback;

import app.project.Version;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.Controller;
import app.railway.control.ConfigurationCommand;
import app.railway.control.TrackPosition;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.Throttle;
import accessory.AbstractPagedList;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.ProtocolChecks;
import app.control.AbstractDecoderController;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.ProtocolDevicePair;
import app.control.Scheduler;
import app.control.StreamPair;
import app.control.VehicleInfo;
import app.control.VersionInfo;
import app.device.model.DeviceGroup;
import app.station.listeners.ReportListener;
import app.util.TextFormatter;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MX1 session.
 */
public final class Mx1Session extends AbstractDecoderController<ProtocolDevicePair> {

	///// Fields

	private static Logger logger15 = Logger.getLogger(Mx1Session.class.getName());
	/**
	 * Shared formatter for the display texts sent at connect (buildConnectionTitle) and at close.
	 */
	private static final StatusFormatter statusFormat = new StatusFormatter(16, 2);

	/**
	 * Zero or less turns off the periodic refresh, because startRefreshTimer only schedules when
	 * it is positive.
	 */
	private final int refreshInterval;
	/**
	 * Shut down by cancelEventTimer, either from clearQueue or when checkEvents hits an
	 * IOException.
	 */
	private final Scheduler refreshTimer;
	private final Mx10AbstractConnection link;
	private final ReportListener listener;
	/**
	 * Null until an equipment reply has been handled; written by handleEquipmentInfo and read by
	 * buildConnectionTitle, which copies it to a local first.
	 */
	private volatile VersionInfo deviceInfo;


	///// Constructor

	/**
	 * Constructs the session.
	 * 
	 * @param streams IO streams
	 * @param options options
	 */
	public Mx1Session(final StreamPair streams, final SessionOptions options) {
		super(options, 16384, 16384);
		// The interval is read here, before options.clear() runs and before the options are passed
		// to the forwarder.
		this.refreshInterval = options.getRefreshInterval();
		this.refreshTimer = new Scheduler("Refresh timer");
		options.clear();
		this.link = new Mx10EventForwarder(this, streams, options);
		this.listener = new Mx10ResponseListener(this);
	}

	
	///// Registration

	private void registerListener() {
		// With no current block there is nothing to listen on, so registration is skipped rather
		// than failing.
		final AbstractPagedList pages = getCurrentBlock();
		if (pages != null) {
			pages.addListener(this.listener);
		}
	}


	///// Text format

	private int applyProtocolFlags(final int address, final ProtocolChecks protocol) {
		// Keeps the low 14 bits and sets bit 15 for DCC or bit 14 for Motorola, leaving both clear
		// otherwise. For example, DCC address 3 becomes 0x8003 and is sent as the bytes 0x80,
		// 0x03; address 16385 would wrap to 1 because of the mask.
		int value = address & 0x3fff;
		if (protocol.isDcc()) {
			value = value | 0x8000;
		} else if (protocol.isMotorola()) {
			value = value | 0x4000;
		}
		return value;
	}


	///// General IO

	/**
	 * Sends an MX1 message and returns the reply.
	 * 
	 * @param op opcode
	 * @param data data
	 * @return reply
	 */
	private Mx1Message sendRequest(final Mx1Opcode op, final int... data) {
		// Callers treat a null reply as no answer and skip all decoding.
		return link.exchange(Mx1Message.of(op, data));
	}

	/**
	 * Sends an MX message of the given type to the device and returns the reply.
	 * 
	 * @param type message type (MX9, MX8)
	 * @param number command number
	 * @param data payload data
	 * @return reply
	 */
	private Mx1Message sendMxRequest(final Mx1MessageType type, final int number, final int... data) {
		return this.link.exchange(Mx1Message.of(type, number, data));
	}

	/**
	 * Logs error statuses but returns the status either way, so each caller decides through
	 * isSuccess whether to decode the rest of the reply.
	 */
	private Mx1Status checkStatus(final Mx1Message reply, final int statusIndex) {
		final Mx1Status status = Mx1Status.fromCode(reply.readByte(statusIndex));
		if (status.isError()) {
			logger15.warning("Error: " + status.getCode());
		}
		return status;
	}

	private void viewLocoState(int address, final ProtocolChecks protocol) {
		// Only addresses 1 to 16383 fit the 14-bit field; anything else is ignored without a
		// message.
		if (address > 0 && address < 16384) {
			int bits = applyProtocolFlags(address, protocol); 
			final Mx1Message reply = sendRequest(Mx1Opcode.LOC_QUERY, bits >>> 8 & 255, bits & 255);
			if (reply != null && checkStatus(reply, 4).isSuccess()) {
				handleLocoMemory(reply, 5);
				// Once the state has been read, a view on the address is requested with the alarm
				// flag set and logging off.
				sendAddressControl(address, false, true, false);
			}
		}
	}

	/**
	 * Encodes and sends the address control message (view on address).
	 * 
	 * @param address address
	 * @param accessory set for accessory modules (otherwise locomotives)
	 * @param alarm alarm flag
	 * @param log log flag
	 */
	private void sendAddressControl(final int address, final boolean accessory, final boolean alarm, final boolean log) {
		// Control byte starts at 0x80; bit 0 is alarm, bit 1 log and bit 5 accessory. An accessory
		// view with alarm and no log gives 0x80 | 1 | 0x20 = 0xA1.
		int value = alarm ? 129 : 128;
		if (log) {
			value = value | 2;
		}
		if (accessory) {
			value = value | 0x20;
		}
		final Mx1Message reply = sendRequest(Mx1Opcode.ADDRESS_CONTROL, address >>> 8 & 255, address & 255, value);
		if (reply != null && checkStatus(reply, 4).isSuccess() && logger15.isLoggable(Level.FINE)) {
			logger15.fine("View on address for " + (accessory ? "accessory module " : "loc ") + address);
		}
	}


	///// Formatting helpers

	private void appendVoltageCurrent(final StringBuilder sb, final int voltage, final int amp) {
		// Voltage is printed with one decimal and current with two, zero-padded: voltage 152 and
		// amp 7 give "15.2V, 0.07A". A negative current leaves out the current part.
		sb.append(voltage / 10);
		sb.append('.');
		sb.append(voltage % 10);
		sb.append("V");
		if (amp >= 0) {
			sb.append(", ");
			sb.append(amp / 100);
			sb.append('.');
			final int ampRest = amp % 100;
			if (ampRest < 10) {
				sb.append('0');
			}
			sb.append(ampRest);
			sb.append("A");
		}
	}


	///// Timed tasks

	private void cancelEventTimer() {
		// The shutdown check makes repeated cancels, such as from clearQueue after an IO error,
		// harmless.
		if (!this.refreshTimer.isShutdown()) {
			this.refreshTimer.shutdown(50);
			logger15.fine("Event timer canceled");
		}
	}


	///// Handlers

	private void handleCvReply(final Mx1Message reply) {
		// The address is masked to 14 bits so the protocol flags do not leak into it. Every reply
		// is broadcast, and replies for address 0, the programming track, are also stored through
		// setFunctionValue.
		final int address = reply.readWord(4) & 0x3fff;
		final int cv = reply.readWord(6);
		final int value = reply.readByte(8);
		broadcastState(address, cv, value);

		// address 0 is the programming track
		if (address == 0) {
			setFunctionValue(address, cv, value);
		}
	}

	private void handleAccessoryModule(final Mx1Message reply, final int offset) {
		final int module = reply.readWord(offset);
		final int address = module & 0x3fff;
		// A zero module address would make the first position below 1, so the reply is dropped.
		if (address == 0) {
			logger15.warning("Cannot process negative module address 0.");
			return;
		}
		final DecoderProtocol protocol = protocolOf(module);

		final int outputs = reply.readByte(offset + 3);
		// Each module covers four consecutive accessories: module 3 maps to accessories 9 to 12.
		int position = (address - 1) * 4 + 1;
		if (logger15.isLoggable(Level.FINE)) {
			logger15.fine(TextFormatter.toBinary(outputs, 8, "Accessory module=" + address + ", Outputs="));
		}
		
		// two bits per output: bit 0 red, bit 1 green
		for (int pos = 0; pos < 4; pos++, position++) {
			// Outputs 0x21 gives state 1 at pos 0 (accessory 9 red) and state 2 at pos 2
			// (accessory 11 green); a state of 3 applies red and then green.
			final int state = outputs >>> pos * 2 & 3;

			if ((state & 1) != 0) {
				applyAccessoryAspect(position, AccessoryState3.RED, protocol, false, null);
			}
			if ((state & 2) != 0) {
				applyAccessoryAspect(position, AccessoryState3.GREEN, protocol, false, null);
			}
		}
	}

	private void setSerialMode(final boolean enable) throws IOException {
		// The second data byte is 1 to switch serial mode on and 0 to switch it off.
		if (sendRequest(Mx1Opcode.SERIAL_INFO, 0, (enable ? 1 : 0)) != null) {
			logger15.fine(enable ? "Serial on" : "Serial off");
		}
	}

	private void startRefreshTimer() {
		final int interval = this.refreshInterval;
		if (interval > 0) {
			this.refreshTimer.schedule(interval, new Mx10SessionTask(this));
		}
	}

	private int speedStepCode(final ProtocolAddress decoder) {
		int value = 0;
		// Only DCC decoders with 14, 28 or 126 steps get a code (4, 8 or 12); every other case
		// yields 0, which setSpeedStep puts in the low bits of its direction byte.
		if (decoder.getProtocol() == Protocol.DCC) {
			switch (decoder.getNumber()) {
			case 14:
				value = 4;
				break;
			case 28:
				value = 8;		
				break;
			case 126:
				value = 12;
				break;
			}
		}
		return value;
	}

	/**
	 * Requests a decoder CV.
	 * 
	 * @param address address (0 for programming track)
	 * @param cv CV number
	 */
	private void requestDecoderCv(final int address, final int cv) {
		// Same request as writeDecoderCv without the value byte; if the bounded exchange returns
		// null, nothing is updated.
		final Mx1Message cvHead = Mx1Message.of(Mx1Opcode.DECODER_CV, address >>> 8, address & 255, cv >>> 8, cv & 255);	
		final Mx1Message cvReply = this.link.exchangeWithTimeout(cvHead, 3000);
		if (cvReply != null) {
			handleCvReply(cvReply);
		}
	}

	/**
	 * Sends the view on module command and handles the immediate reply.
	 * No verification of state.
	 * 
	 * @param number module number
	 * @param started true to start the view
	 */
	private void viewFeedbackModule(final int number, final boolean started) {
		// Command number 1 starts the view and 2 stops it; the reply is only logged, not checked
		// for status.
		final Mx1Message reply = sendMxRequest(Mx1MessageType.MX9, started ? 1 : 2, number, 255);
		if (reply != null) {
			if (logger15.isLoggable(Level.FINE)) {
				logger15.fine("View on feedback module " + number);
			}
		} else if (logger15.isLoggable(Level.WARNING)) {
			logger15.warning("Feedback events could not be started for module " + number);
		}
	}

	private void handleCommandStationInfo(final Mx1Message reply) {
		final int voltage = reply.readByte(7);
		final int mainVoltage = reply.readByte(10);

		final DeviceGroup group;
		// Both voltages at zero are reported as an empty device group rather than as "0.0V" text.
		if (voltage == 0 && mainVoltage == 0) {
			group = DeviceGroup.EMPTY;
		} else {
			// The current words are cast to short, so a word of 0x8000 or more becomes negative
			// and appendVoltageCurrent then omits the current.
			final short amperage = (short) reply.readWord(5);
			final short mainAmperage = (short) reply.readWord(8);
			final StringBuilder sb = new StringBuilder();
			appendVoltageCurrent(sb, voltage, amperage);
			// The main-track part is added only for a positive main voltage, giving text like
			// "15.2V, 1.20A / 16.0V, 0.85A".
			if (mainVoltage > 0) {
				sb.append(" / ");
				appendVoltageCurrent(sb, mainVoltage, mainAmperage);
			}
			group = DeviceGroup.create(sb.toString());
		}
		sendGameEvent(group);
	}

	private void handleAccessoryMemory(final Mx1Message reply, final int offset) {
		// Bit 0 of the byte at offset + 2 selects single output, whose state is decoded from this
		// reply; paired outputs are re-queried later instead.
		final boolean single = (reply.readByte(offset + 2) & 1) != 0;
		if (single) {
			logger15.fine("Single output, process directly");
			handleAccessoryModule(reply, offset);

		} else {
			final int address = reply.readWord(offset);
			final DecoderProtocol protocol = protocolOf(address);
			final int bits = applyProtocolFlags(address, (ProtocolChecks) protocol);
			logger15.fine("Paired output, request delayed");
			// The re-query runs after the layout's switch time through the block list scheduler,
			// with the flagged address word that viewAccessory masks and re-flags.
			getGameState().getBlockList().getScheduler().schedule(new DelayedOutputTask(this, bits, protocol), getLayout().getSwitchTime());
		}
	}

	private String buildConnectionTitle() {
		// Reading the volatile field once keeps the null check and the use on the same object;
		// before any equipment reply, the fixed vendor text is used.
		final VersionInfo device = this.deviceInfo;
		final String detail;
		if (device != null) {
			final StringBuilder sb = new StringBuilder();
			sb.append(device.getName());
			sb.append(" ");
			device.getDetails().appendTo(sb, "");
			detail = sb.toString();
		} else {
			detail = "Zimo";
		}
		return statusFormat.describe("iTrain connected", detail);
	}

	/**
	 * Reads equipment info.
	 * 
	 * @param reply reply
	 */
	private void handleEquipmentInfo(final Mx1Message reply) {
		final int modelType = reply.readByte(7);
		// ROM and RAM size bytes are in units of 32 kB, so a byte of 8 is shown as 256kB.
		final int romSize = reply.readByte(8) * 32;
		final int ramSize = reply.readByte(9) * 32;
		final Version romVersion = Version.of(reply.readByte(12), reply.readByte(13));
		final Version bootVersion = Version.of(reply.readByte(20), reply.readByte(21));
		final int month = reply.readByte(14);
		final int day = reply.readByte(15);
		// The year is built from two bytes as first * 100 + second; the text shows it as
		// year/day/month.
		final int year = reply.readByte(16) * 100 + reply.readByte(17);

		final String modelType2 = modelName(modelType);
		final StringBuilder sb = new StringBuilder(64);
		sb.append(modelType2);
		sb.append(", Software=");
		romVersion.appendTo(sb, "");
		sb.append(" (").append(year).append('/').append(day).append('/').append(month).append(')');
		sb.append(", BootROM=");
		bootVersion.appendTo(sb, "");
		sb.append(", ").append(romSize).append("kB ROM").append(", ").append(ramSize).append("kB RAM");
		// deviceInfo is set here so that a title built afterwards can show model and ROM version.
		this.deviceInfo = VersionInfo.of(modelType2, romVersion);
		sendText(sb.toString());

		// Hardware version and CAN address are decoded only when CONFIG logging is on.
		if (logger15.isLoggable(Level.CONFIG)) {
			final Version hwVersion = Version.of(reply.readByte(10), reply.readByte(11));
			final int canAddress = reply.readWord(5);
			logger15.config("Hardware=" + hwVersion.formatWithSeparator(""));
			logger15.config("CAN address=" + canAddress);	
		}
	}

	private void handleFeedbackState(final Mx1Message reply, final int offset) {
		// Eight port bytes follow the base port. A port with bit 7 set contributes its bits 3-4 as
		// a two-bit state at position i * 2 in inverted and 3 at that position in flipped; port 2
		// with byte 0x88 adds 1 << 4 and 0x30.
		final int basePort = reply.readByte(offset);
		// two state bits per port, and a mask of the ports that were reported
		int inverted = 0;
		int flipped = 0;
		for (int i = 0; i < 8; i++) {
			final int port = reply.readByte(offset + 1 + i);

			final boolean active = (port & 128) != 0;

			if (active) {
				final int positionOffset = i * 2;
				final int state = port >>> 3 & 3;
				inverted |= state << positionOffset;
				flipped |= 3 << positionOffset;
			}
		}
		// setFunction is skipped when no port was active.
		if (flipped != 0) {
			setFunction(basePort, inverted, flipped);
		}
	}

	private void handleFeedbackEntry(final Mx1Message reply) {
		final int basePort = reply.readByte(4);
		final int count = reply.readByte(5);
		final int params = reply.readByte(6);

		// A single entry counts only when bits 7 and 6 are both set; count is used as the port
		// index. For count 3 and params 0xD0, the state is 2, so value 0x80 and mask 0xC0 are set.
		if ((params & 0x80) != 0 && (params & 0x40) != 0) {
			final int positionOffset = count * 2;
			final int state = params >>> 3 & 3;
			setFunction(basePort, state << positionOffset, 3 << positionOffset);
		}
	}

	private void handleTrackPower(final Mx1Message reply, final int offset) {
		// Only bit 1 affects behaviour: set means STOP, clear means GO; the other bits are logged
		// only.
		final int status = reply.readByte(offset);

		final boolean dcc = (status & 128) != 0;
		final boolean comp2 = (status & 64) != 0;
		final boolean uesBridge = (status & 4) != 0;
		final boolean inStop = (status & 2) != 0;
		final boolean allStop = (status & 1) != 0;

		dispatch(inStop ? PowerState.STOP : PowerState.GO);
		if (logger15.isLoggable(Level.FINEST)) {
			logger15.config("DCC=" + dcc + ", Motorola=" + comp2 + ", UES=" + uesBridge + ", stopAll=" + allStop);
		}
	}

	private void requestEquipment() {
		final Mx1Message reply = sendRequest(Mx1Opcode.EQUIPMENT_QUERY, 0);
		if (reply != null) {
			handleEquipmentInfo(reply);
		}
	}

	/**
	 * Writes a decoder CV.
	 * 
	 * @param address address (0 for programming track)
	 * @param cv CV number
	 * @param value value
	 */
	private void writeDecoderCv(final int address, final int cv, final int value) {
		// Same framing as requestDecoderCv with the value appended, and the reply is handled the
		// same way.
		final Mx1Message cvHead = Mx1Message.of(Mx1Opcode.DECODER_CV, address >>> 8, address & 255, cv >>> 8, cv & 255, value);
		final Mx1Message cvReply = this.link.exchangeWithTimeout(cvHead, 3000);
		if (cvReply != null) {
			handleCvReply(cvReply);
		}
	}

	private void requestCommandStation() throws IOException {
		final Mx1Message reply = sendRequest(Mx1Opcode.READ_COMMAND_STATION, 0);
		if (reply != null) {
			handleCommandStationInfo(reply);
		}
	}

	private void handleLocoMemory(final Mx1Message reply, final int offsetIndex) {
		final int statusAddress = reply.readWord(offsetIndex);
		// The top bits of the status word give the protocol, NONE when neither flag is set.
		final int address = statusAddress & 0x3fff;
		final Protocol protocol = decoderProtocolOf(statusAddress);
		final int speed = reply.readByte(offsetIndex + 2);
		// Bit 4 of this byte is read below as the main flag passed to BitVector.of.
		final int mmDir = reply.readByte(offsetIndex + 3); // bit 5 set for backward
		final Direction direction;
		if ((mmDir & 0x20) == 0) {
			direction = Direction.FORWARD;
		} else {
			direction = Direction.BACKWARD;
		}
		final boolean main = (mmDir & 0x10) != 0;
		final int f1 = reply.readByte(offsetIndex + 4);
		final int f2 = reply.readByte(offsetIndex + 5);
		// The two function bytes are joined low byte first into one 16-bit value.
		final BitVector functions = BitVector.of(main, f1 | (f2 << 8));
		reply.readByte(offsetIndex + 7);

		final VehicleInfo vehicle = new VehicleInfo(address, speed, direction, functions, false);
		sendByProtocol(vehicle, protocol);
	}

	private boolean checkAck(final Mx1Message reply) {
		final boolean ok;
		// Success depends only on the status byte at index 4.
		if (checkStatus(reply, 4).isSuccess()) {
			final int bits = reply.readByte(5) & 1;
			ok = true;
		} else {
			ok = false;
		}
		return ok;
	}

	private void unregisterListener() {
		final AbstractPagedList pages = getCurrentBlock();
		if (pages != null) {
			pages.removeListener(this.listener);
		}
	}

	/**
	 * Event payloads start at offset 3, one byte earlier than the replies to flush, stop and
	 * pollTrackStatus, which are decoded at offset 4.
	 */
	private void dispatchMx1(final Mx1Message event) {
		final Mx1Opcode operation = event.getOpcode();
		switch(operation) {
		case TRACK:
			handleTrackPower(event, 3);
			break;
		case READ_COMMAND_STATION:
			handleCommandStationInfo(event);
			break;
		case EQUIPMENT_QUERY:
			handleEquipmentInfo(event);
			break;
		case LOCO_MEMORY:
			handleLocoMemory(event, 3);
			break;
		case ACCESSORY_MEMORY:
			handleAccessoryMemory(event, 3);
			break;
		default:
			logger15.fine("MX1 Event: " + event);
		}
	}

	private void resetStation() {
		if (sendRequest(Mx1Opcode.RESET) != null) {
			logger15.fine("Reset executed");
		}
	}

	private void logMx8Event(final Mx1Message event) {
		logger15.fine("MX8 Event: " + event);
	}

	private void setDisplay(final String text) throws IOException {
		// The text is followed by a trailing 0 byte.
		final Mx1Message displayReply = link.exchange(Mx1Message.of(Mx1Opcode.DISPLAY, text, 0));
		if (displayReply != null) {
			logger15.fine("Display set to " + text);
		}
	}

	private void handleMx9Event(final Mx1Message event) {
		final int subType = event.readByte(2);
		// Only sub-type 3 is decoded; other MX9 events are just logged.
		if (subType == 3) {
			handleFeedbackEntry(event);
		} else {
			logger15.fine("MX9 Event: " + event);
		}
	}

	private DecoderProtocol protocolOf(final int statusAddress) {
		final DecoderProtocol protocol;
		// DCC wins when both flag bits are set; the same test is repeated in decoderProtocolOf for
		// the other protocol type.
		if ((statusAddress & 0x8000) != 0) {
			protocol = DecoderProtocol.DCC;
		} else if ((statusAddress & 0x4000) != 0) {
			protocol = DecoderProtocol.MOTOROLA;
		} else {
			protocol = DecoderProtocol.DEFAULT;
		}
		return protocol;
	}

	private String modelName(int type) {
		final String modelType;
		switch (type) {
		case 1:
			modelType = "MX1 (HS)";
			break;
		case 2:
			modelType = "MX1 EC";
			break;
		case 3:
			modelType = "MX31 ZL";
			break;
		default:
			// Unknown type codes still produce a model name so the equipment text can be built.
			modelType = "???";
		}
		return modelType;
	}

	private Protocol decoderProtocolOf(final int statusAddress) {
		final Protocol protocol;
		if ((statusAddress & 0x8000) != 0) {
			protocol = Protocol.DCC;
		} else if ((statusAddress & 0x4000) != 0) {
			protocol = Protocol.MOTOROLA;
		} else {
			protocol = Protocol.NONE;
		}
		return protocol;
	}


	///// Control

	@Override
	public void flush() {
		// flush, pollTrackStatus and stop differ only in the TRACK argument (2, 3 and 1); each
		// reply is decoded at offset 4.
		final Mx1Message trackPower = sendRequest(Mx1Opcode.TRACK, 2);
		if (trackPower != null) {
			handleTrackPower(trackPower, 4);
		}
	}

	@Override
	protected void initializeDevices() {
		this.link.clearState();
	}

	@Override
	protected void initLocomotives() throws IOException {
		// The link is opened before any request, and equipment info is read before the display
		// title is built so the title can use deviceInfo; the timer and listener start last.
		this.link.open();
		resetStation();
		setSerialMode(true);
		requestEquipment();
		requestCommandStation();
		setDisplay(buildConnectionTitle());
		startRefreshTimer();
		registerListener();
	}

	@Override
	protected void initFeedbacks() {
		viewAllFeedbacks();
		logger15.fine("All feedbacks have been read");
	}

	@Override
	protected void afterStart() {
		if (hasFeedbacks()) {
			// Four accessory addresses per module: 5 modules give addresses 1 to 20, each sent
			// through sendAddressControl by viewRange.
			final int maxModules = getCurrentBlock().getCount();
			if (maxModules > 0) {
				final int ports = maxModules * 4;
				try {
					viewRange(1, ports, true, true);
				} catch (IOException e) {
					handleIOException(e);
				}
			}
		}
	}

	@Override
	protected void clearQueue() {
		// Listener and timer are stopped first so no refresh or listener callback runs while the
		// base class clears the queue.
		unregisterListener();
		cancelEventTimer();
		super.clearQueue();
	}

	public void viewAllFeedbacks() {
		final int count = getCurrentBlock().getCount();
		// Modules are numbered from 1; each setTimeout call starts the module view and reads its
		// current state.
		for (int i = 1; i <= count; i++) {
			setTimeout(i);
		}
	}

	/**
	 * Sends track poll command and handles power state response.
	 */
	public void pollTrackStatus() throws IOException {
		final Mx1Message poll = sendRequest(Mx1Opcode.TRACK, 3);
		if (poll != null) {
			handleTrackPower(poll, 4);
		}
	}

	void checkEvents() {
		try {
			pollTrackStatus();
			requestCommandStation();
		} catch (final EOFException eofex) {
			cancelEventTimer();
			handleIOException(eofex);
		} catch (final IOException ioex) {
			cancelEventTimer();
			logger15.warning("Events could not be checked:" + ioex);
			handleIOException(ioex);
		} catch (final Exception ex) {
			logger15.severe("Unexpected exception in event timer task:" + ex);
		}
	}

	@Override
	protected Outcome writeAccessory(final ProtocolDevicePair state, final boolean immediate) {
		final Address2 addressEvent = state.getDevice();
		final int address = addressEvent.getNumber();
		// Address 0 or below would give a negative module and position, so it fails up front.
		if (address <= 0) { // also ensures that address / 4 >= 0
			logger15.warning("Cannot process switch data for address 0.");
			return Outcome.FAILED;
		}
		final AccessoryState3 addressState = addressEvent.getDirection();

		// Accessory 10 set green with immediate gives index 9, module (9 >> 2) + 1 = 3 and
		// position (1 << 1) | 8 | 1 = 0x0B.
		final int absoluteAddress = address - 1;
		final int bits = applyProtocolFlags((absoluteAddress >> 2) + 1, (ProtocolChecks) state.getProtocol());

		int position = (absoluteAddress & 0x03) << 1;
		if (immediate) {
			position |= 8;
		}
		if (addressState.isGreen()) {
			position |= 1;
		}
		final Mx1Message reply = sendRequest(Mx1Opcode.ACCESSORY, bits >>> 8 & 255, bits & 255, position);
		final boolean success;
		if (reply != null && checkStatus(reply, 4).isSuccess()) {
			success = true;
			// Bit 0 of byte 5 reports a track fault but is only logged and does not change the
			// outcome.
			if (logger15.isLoggable(Level.FINE) && (reply.readByte(5) & 1) != 0) {
				logger15.fine("Track of accessory returns fault");
			}
		} else {
			success = false;
		}
		return success ? Outcome.SUCCEEDED : Outcome.FAILED;
	}

	@Override
	protected ProtocolDevicePair createAccessoryState(final Address2 address, final int index, final Controller controller) {
		return new ProtocolDevicePair(controller.getProtocol(), address);
	}

	@Override
	public void setTimeout(final int module) {
		// The view is started before the state is read, and the state reply is decoded at offset
		// 5.
		viewFeedbackModule(module, true);
		final Mx1Message reply = sendMxRequest(Mx1MessageType.MX9, 3, module);
		if (reply != null && checkStatus(reply, 4).isSuccess()) {
			handleFeedbackState(reply, 5);
		}
	}

	void viewAccessory(final int address, final DecoderProtocol protocol) throws IOException {
		// The address may already carry flag bits; masking to 14 bits and adding them again yields
		// the same word for the same protocol.
		final int bits = applyProtocolFlags(address, (ProtocolChecks) protocol);
		final Mx1Message reply = sendRequest(Mx1Opcode.ACCESORY_QUERY, bits >>> 8 & 255, bits & 255);
		if (reply != null && checkStatus(reply, 4).isSuccess()) {
			handleAccessoryModule(reply, 5);
		}
	}

	void dispatch(final Mx1Message event) {
		try {
			// The event is answered on the link first; if that fails the error is reported, yet
			// the event is still processed.
			link.reply(event);
		} catch (final IOException ioex) {
			handleIOException(ioex);
		}
		final Mx1MessageType category = event.getMessageType();
		switch(category) {
		case MX1:
			dispatchMx1(event);
			break;
		case MX8:
			logMx8Event(event);
			break;
		case MX9:
			handleMx9Event(event);
			break;
		default:
			break;
		}
	}
    
	@Override
	public void sendRequest(final Locomotive loco, final TrackPosition token, final ConfigurationCommand data) {
		final Address service = loco.getAssignment();
		final int serviceAddress;
		// Without an assignment the address is 0, which blocks writes on the main track.
		if (service != null) {
			serviceAddress = service.getValue();
		} else {
			serviceAddress = 0;
		}
		final int index = token.getIndex();
		// On the main track only byte writes are sent, and reads are ignored. On the programming
		// track CV index 0 is skipped and requests go to address 0.
		if (token.isMain()) {
			if (serviceAddress > 0 && data.isWriteByte()) {
				writeDecoderCv(applyProtocolFlags(serviceAddress, (ProtocolChecks) loco.getController().getProtocol()), index, data.getUnsignedValue());
			}
		} else if (index != 0) {
			if (data.isReadAction()) {
				requestDecoderCv(0, index);
			} else if (data.isByteAction()) {
				writeDecoderCv(0, index, data.getUnsignedValue());
			}
		}
	}

	@Override
	public void sendMessageWithHandler(final Locomotive loco, final BitVector control) throws IOException {
		writeFunctionGroups(loco, control);
	}

	@Override
	public void sendPacket(final Controller controller) {
		for (AddressChain chain = controller.getAddressChain(); chain != null; chain = chain.getNext()) {
			final int number = chain.getNumber();
			// Numbers 1 to 16384 are mapped to module numbers: accessory 9 gives ((9 - 1) >> 2) +
			// 1 = 3.
			if (number > 0 && number <= 16384) {
				final int address = number - 1;
				viewLocoState((address >> 2) + 1, controller.getProtocol());
			}
		}
	}

	@Override
	public void sendPacketRequest(final Controller controller, final TrackPosition token, final ConfigurationCommand data) {
		// Main-track requests are ignored; unlike the locomotive overload, index 0 is not
		// filtered.
		if (token.isMain()) {
			return;
		}
		final int index = token.getIndex();
		if (data.isReadAction()) {
			requestDecoderCv(0, index);
		} else if (data.isByteAction()) {
			writeDecoderCv(0, index, data.getUnsignedValue());
		}
	}

	protected void viewAccessoryModule(final Throttle throttle, final boolean immediate) {
		final int address = throttle.min();
		if (address <= 0) {
			logger15.warning("Cannot process accessory module 0");
			return;
		}
		final int module = address - 1;
		// The task gets the first accessory of the module: module 3 starts at 9.
		enqueue(0, new Mx10RetryTask(this, module * 4 + 1, immediate));
		if (logger15.isLoggable(Level.FINE)) {
			logger15.fine("View on accessories for module " + throttle.min());
		}
	}

	@Override
	protected boolean setSpeedStep(final LocSpeedInfo speed, final int speedLevel) {
		final int absoluteAddress = speed.getIndex();
		final ProtocolAddress decoder = speed.getDecoder();
		final BitVector profile = speed.getSettings();

		final int bits = applyProtocolFlags(absoluteAddress, (ProtocolChecks) decoder.getProtocol());
		final int stepValue = speedStepCode(decoder);

		int directionByte;
		// For example, an enabled DCC 28-step decoder running backward gets 8 | 0x10 | 0x20 = 0x38.
		if (speed.isEnabled()) {
			directionByte = stepValue | 0x10;
		} else {
			directionByte = stepValue;
		}
		// bit 5 is set for backward, as handleLocoMemory reads it back
		if (speed.isReverse()) {
			directionByte |= 0x20;
		}

		// The function count is capped by resolveCount; bits from 1 to count - 1 are sent low byte
		// first, and a count of 0 sends no function bits.
		final int supportedFlags = Math.min(decoder.getFlag(), resolveCount(decoder));
		final int functionValue4;
		if (supportedFlags > 0) {
			functionValue4 = (int) profile.getBits(1, supportedFlags - 1);
		} else {
			functionValue4 = 0;
		}
		final Mx1Message reply = sendRequest(Mx1Opcode.LOC, bits >>> 8 & 255, bits & 255, speedLevel, directionByte, functionValue4 & 255, functionValue4 >>> 8 & 255);
		// A missing reply counts as failure, as does a status that is not a success.
		return reply != null ? checkAck(reply) : false;
	}

	@Override
	protected boolean setFunctionGroup(final Locomotive loco, final int basicAddress, final BitVector profile, final int group) {
		final BitVector oldProfile = loco.getSpeedProfile();
		final ProtocolAddress decoder = loco.getController();
		final int maxSteps = resolveCount(decoder);
		final int statusIndex; // function whose change sets the toggle flag, -1 for none
		final int startFunction;
		final int endFunction;
		// Group 0 sends functions from 1 up and uses bit 0 as its status function; other groups
		// take their range and status function from the decoder's skip mode.
		if (group == 0) {
			endFunction = Math.min(decoder.getFlag(), maxSteps) - 1;
			statusIndex = 0;
			startFunction = 1;
		} else {
			endFunction = Math.min(decoder.getSteps(), maxSteps) - 1;
			final ProtocolAddress.AddressSkipMode mode = decoder.getSkipMode();
			if (mode.isNormal()) {
				statusIndex = group;
				startFunction = group + 1;
			} else {
				statusIndex = mode.isFirstLast() ? group + endFunction : -1;
				startFunction = group;
			}
		}

		// The status flag 0x10 is set only when the status function changed; index -1 never sets
		// it.
		final int status = statusIndex >= 0 && profile.getBit(statusIndex) != oldProfile.getBit(statusIndex) ? 0x10 : 0;
		final long value = profile.getBits(startFunction, endFunction);
		// Only changed functions are sent: old 0b0100 and new 0b0110 give 0b0010.
		final int functionField = (int) (value ^ oldProfile.getBits(startFunction, endFunction));
		
		final int bits = applyProtocolFlags(basicAddress, (ProtocolChecks) decoder.getProtocol());
		final Mx1Message reply = sendRequest(Mx1Opcode.FUNCTIONS, bits >>> 8 & 255, bits & 255, status, functionField & 255, functionField >>> 8 & 255);
		return reply != null ? checkAck(reply) : false;
	}

	void viewRange(final int startAddress, final int length, final boolean accessory, final boolean log) throws IOException {
		// The whole range has to stay below 16384, so start 1 allows at most 16383 addresses.
		if (startAddress < 1 || startAddress + length > 16384) {
			logger15.warning("Incorrect range for view on object " + startAddress + "-" + (startAddress + length - 1));
		} else {
			for (int offset = 0, current = startAddress; offset < length; offset++, current++) {
				sendAddressControl(current, accessory, log, false);
			}
		}
	}

	@Override
	public void cancelMessage(final Locomotive loco) {
		final Protocol protocol = loco.getController().getProtocol();
		// Every address in the assignment chain is queried; viewLocoState drops out-of-range
		// values.
		for (Address service = loco.getAssignment(); service != null; service = service.getNext()) {
			final int serviceAddress = service.getValue();
			viewLocoState(serviceAddress, protocol);
		}
	}

	@Override
	public void close() throws IOException {
		// Display text and serial-off are best effort; super.close runs in finally, even when one
		// of them throws.
		try {
			setDisplay(statusFormat.describe("iTrain", "disconnected"));
			setSerialMode(false);
		} catch (final IOException ex) {
			logger15.warning("Could not close nicely: " + ex);
		} finally {
			super.close();
		}
	}

	@Override
	public void stop() {
		final Mx1Message reply = sendRequest(Mx1Opcode.TRACK, 1);
		if (reply != null) {
			handleTrackPower(reply, 4);
		}
	}

}
