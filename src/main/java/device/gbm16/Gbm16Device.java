/*
 * Runs a 16-channel occupancy and current module over the GBM16 message link. getOutput drives
 * startup: it reads identity and overcurrent limits, builds channel descriptors from both, sets
 * the slow-status period, fetches fast status and switches to GO. Frames that arrive outside a
 * request go from LinkHandler into sendGameEvent, which decodes fast status into output occupancy
 * and function values, slow status into currents and temperature, answers device requests and
 * acknowledges events. Identity and limit results are kept in fields between their requests and
 * createChannels.
 */
package device.gbm16;

import app.drawing.Color2;
import app.project.AppInfo;
import app.project.Version;
import app.control.AbstractController;
import app.control.PowerState;
import app.control.StreamPair;
import app.control.VersionInfo;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.device.model.DeviceInfo;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.railway.control.ElementId;
import app.railway.control.LocationRef;
import app.railway.control.MeasureUnit;
import app.railway.control.Occupancy;
import app.railway.control.Polarity;
import app.message.bytes.ByteWriter;
import app.util.ImmutableList2;
import app.util.MapFactory;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Gbm16Device extends AbstractController {

	private static Logger log8 = Logger.getLogger(Gbm16Device.class.getName());
	
	/**
	 * Channel count; it sizes the limit query and the expected fast and slow status layouts.
	 */
	private static int channelCount = 16;
	/**
	 * Setting id sent by setSlowUpdate.
	 */
	private static int slowUpdateSetting = 0x0001;
	/**
	 * Setting id queried once per channel in fetchOcLimits.
	 */
	private static int channelBits = 0x0020;

	/**
	 * Slow-status period in seconds, taken from the config and sent once during getOutput.
	 */
	private final int updatePeriod;
	private final Gbm16Protocol link;

	public final static ElementId defaultPriority = ElementId.fromInt(1);
	
	/**
	 * Null until handleIdentity parses a long enough identity reply; createChannels sends nothing
	 * while it is null.
	 */
	private volatile VersionInfo deviceInfo;
	
	public Gbm16Device(StreamPair streams, Gbm16Config config) {
		super(config);
		this.updatePeriod = config.getListener();
		config.getHandler();
		// The config also serves as the link's error listener.
		link = new LinkHandler(this, streams, config);
	}
	
	/**
	 * Queries one setting per channel in a single CONF_GET, each entry 4 bytes (0x03, the 16-bit
	 * setting id, the channel index), so 16 entries fill the 64-byte writer. The reply holds, from
	 * payload byte 3, a size byte and then that many value bytes per channel; the largest decoded
	 * limit replaces overcurrentLimit. With no reply or a payload of 3 bytes or fewer, the 2.5
	 * default stays.
	 */
	private final void fetchOcLimits() {
		final int n = channelCount;
		final ByteWriter wr = new ByteWriter(n << 2);
		for (int i = 0; i < n; i++) {
			wr.writeByte(0x03);
			wr.writeShort(channelBits);
			wr.writeByte(i);
		}
		Gbm16Message msg = link.sendAndWait(Gbm16Message.createWithPayload(
				Gbm16MessageType.CONF_GET, wr));
		if ((msg != null) && (msg.payloadLength() > 3)) {
			float maxOcLimit = 0.0f;
			int offset = 3;
			for (int i = 0; i < n; i++) {
				// Example: size 2 followed by bytes 0x10 0x02 reads as 0x0210, since readInt
				// treats the later byte as more significant.
				int size = msg.getByteAt(offset++);
				int intBits = msg.readInt(offset, size);
				offset += size;
				float ocLimit = ValueDecoder.decodeLevel(intBits);
				if (ocLimit > maxOcLimit) {
					maxOcLimit = ocLimit;
				}
				log8.config("OC limit=" + ocLimit);
			}
			overcurrentLimit = maxOcLimit;
		}
	}

	/**
	 * Highest limit reported across channels; it becomes the middle warning level of every current
	 * channel.
	 */
	private volatile float overcurrentLimit = 2.5f;
	
	/**
	 * Builds channel 0 as temperature with fixed 40/70/100 levels and channels 1 to 16 as currents
	 * sharing one level set around the limit; the band is 1.0 wide at a limit of 2.0 or more and
	 * 0.5 below, so 2.5 gives 1.5, 2.5, 3.5 and 1.5 gives 1.0, 1.5, 2.0.
	 */
	private ImmutableList2<ChannelInfo> buildChannelConfigs(float currentLimit) {
		float warnMin = (currentLimit >= 2.0f) ? (currentLimit - 1.0f) : (currentLimit - 0.5f);
		float warnMax = (currentLimit >= 2.0f) ? (currentLimit + 1.0f) : (currentLimit + 0.5f);
		float[] levels = { warnMin, currentLimit, warnMax };
		Color2[] colors = { Color2.DEFAULT_GREEN, Color2.GOLDENROD,
				Color2.CRIMSON };
		
		float[] tempLevels = new float[] { 40.0f, 70.0f, 100.0f };
		Color2[] tempColors = new Color2[] { Color2.AZURE,
				Color2.BRIGHT_ORANGE, Color2.DEFAULT_RED };
		ChannelInfo[] infos = new ChannelInfo[1 + 16];
		infos[0] = ChannelInfo.createDefault(0, MeasureUnit.TEMPERATURE,
				tempLevels, tempColors);
		for (int i = 1; i <= 16; i++) {
			String name = MeasureUnit.CURRENT.getLabel() + i;
			infos[i] = ChannelInfo.create(i, MeasureUnit.CURRENT, name, levels, colors);
		}
		return ImmutableList2.of(infos);
	}

	private void sendResponse(Gbm16Message command, ByteWriter buffer) {
		// The reply keeps the command's sequence and sets the ack flag, so acknowledgeMessage
		// accepts it.
		Gbm16Message response = command.reply(buffer);
		link.acknowledgeMessage(response);
	}

	/**
	 * Publishes one module under defaultPriority with name, serial and version extras and the
	 * channel list built from ocLimit.
	 */
	private void createChannels(VersionInfo dv, float ocLimit) {
		if (dv == null) {
			log8.warning("No device info for creating channels");
			return;
		}
		Map<String, Object> extras = MapFactory.newHashMap(4);
		extras.put("name", dv.getName());
		extras.put("serial", dv.getSerial());
		extras.put("version", dv.getDetails());
		ModuleDescriptor md = ModuleDescriptor.create(defaultPriority, extras,
				buildChannelConfigs(ocLimit));
		ModuleGroup moduleGroup = ModuleGroup.createWith(dv.describe("Firmware"), md);
		sendDeviceData(moduleGroup);
	}

	private void acknowledge(Gbm16Message msg) {
		// An empty ack carrying the same sequence and type as msg.
		link.acknowledgeMessage(msg.withoutPayload());
	}

	/**
	 * Payload after 4 leading bytes: a 16-bit trip counter, a second 16-bit value, one 16-bit word
	 * per channel and three status bytes, so 16 channels need 4+2+2+32+3 = 43 bytes; shorter
	 * messages are logged and dropped.
	 */
	private void handleFastStat(Gbm16Message msg) {
		final int n = channelCount;
		int requiredSize = (n << 1) + 8 + 2 + 1;
		if (msg.payloadLength() < requiredSize) {
			if (log8.isLoggable(Level.WARNING)) {
				log8.warning("Illegal size of fast stat message: " + msg);
			}
			return;
		}
		int offset = 4;
		int tripCounter = msg.readShortAt(offset);
		offset += 2;
		// Function 1 gets the second word, function 2 the trip counter read before it.
		setFunction(1, msg.readShortAt(offset), 0xffff);
		offset += 2;
		setFunction(2, tripCounter, 0xffff);
		for (int i = 0; i < n; i++) {
			int value = msg.readShortAt(offset);
			// bit 15: occupied, bit 14: inverted polarity, bits 0-13: location id
			if ((value & 0x8000) != 0) {
				// Example: 0xC005 gives location 5 with inverted polarity, while 0x0005 has bit 15
				// clear and reports the output free.
				Occupancy ref = LocationRef.create(value & 0x3fff,
						((value & 0x4000) != 0) ? Polarity.INVERTED
								: Polarity.NORMAL);
				// occupied: the feedback goes on with the location, as RC-Link reports
				applyToOutput(i + 1, true, ref);
			} else {
				// Outputs are 1-based, so channel index 0 drives output 1.
				applyToOutput(i + 1, false, Occupancy.none());
			}
			offset += 2;
		}
		int invStat = msg.getByteAt(offset++);
		int statByte = msg.getByteAt(offset++);
		int output = msg.getByteAt(offset++);
		// Packs the low 4 bits of output into bits 0-3, the low nibble of the flag byte into bits
		// 4-7 and the module flag byte into bits 8-15; output 5, flags 0x13 and module flags 0x02
		// give 0x235.
		setFunction(3, (output & 15) | ((invStat & 15) << 4) | ((statByte & 255) << 8), 0xffff);
		if (log8.isLoggable(Level.FINER)) {
			log8.finer(TextFormatter.toBinary(output, 4, "Output: "));
			log8.finer(TextFormatter.toBinary(invStat, 8, "Flags: "));
			log8.finer(TextFormatter.toBinary(statByte, 8, "ModuleFlags: "));
		}
	}

	/**
	 * Reads vendor, product and serial from payload offset 4, each sized by readLength at its
	 * offset and advancing past its size plus one byte, then the version text after them. The
	 * result is shown as text and then stored in deviceInfo; messages under 8 payload bytes leave
	 * deviceInfo unchanged.
	 */
	private void handleIdentity(Gbm16Message msg) {
		if (msg.payloadLength() < 8) {
			if (log8.isLoggable(Level.WARNING)) {
				log8.warning("Illegal size of identity message: " + msg);
			}
			return;
		}
		int offset = 4;
		msg.readIntAt(0);
		int stringSize = msg.readLength(offset); // vendor
		String vendor = msg.readString(offset, stringSize);
		offset += stringSize + 1;

		stringSize = msg.readLength(offset); // product
		String product = msg.readString(offset, stringSize);
		offset += stringSize + 1;

		stringSize = msg.readLength(offset); // serial
		String serial = msg.readString(offset, stringSize);
		offset += stringSize + 1;

		String version = msg.readText(offset);
		VersionInfo dv = VersionInfo.of(product, vendor,
				Version.parse(version), serial);
		sendText(dv.describe("Firmware"));
		deviceInfo = dv;

		if (log8.isLoggable(Level.CONFIG)) {
			log8.config("Vendor=" + vendor + ", Product=" + product
					+ ", Version=" + version + ", Serial=" + serial);
		}
	}

	/**
	 * Expects one current code per channel from payload offset 4, then a temperature byte and a
	 * flag byte: 4+16+1+1 = 22 bytes. Currents fill values 1 to 16 and temperature value 0,
	 * matching the channel ids from buildChannelConfigs.
	 */
	private void handleSlowStat(Gbm16Message msg) {
		int n = channelCount;
		Logger log = log8;
		int requiredSize = n + 4 + 1 + 1;
		if (msg.payloadLength() < requiredSize) {
			if (log.isLoggable(Level.WARNING)) {
				log.warning("Illegal size of slow stat message: " + msg);
			}
			return;
		}
		ChannelValue[] values = new ChannelValue[1 + n];
		int offset = 4;
		for (int i = 0; i < n; i++) {
			float value = ValueDecoder.decodeCurrent(msg.getByteAt(offset++));
			values[1 + i] = new ChannelValue(1 + i, value);
		}
		// The byte counts halves, so 90 gives 45.0.
		float temperature = (msg.getByteAt(offset++)) * 0.5f;
		int statFlags = msg.getByteAt(offset);
		if (log.isLoggable(Level.FINER)) {
			log.finer(TextFormatter.toBinary(statFlags, 8, "ModuleFlags: "));
		}
		values[0] = new ChannelValue(0, temperature);
		DeviceGroup group = DeviceGroup
				.createUnnamed(DeviceInfo.createWith(defaultPriority, values));
		sendGameEvent(group);
	}

	/**
	 * Sends a 5-byte CONF_SET entry (0x02, the setting id, 1, the period) and waits for the reply.
	 * The result is only logged, when payload byte 2 of the reply is zero; a missing or failed
	 * reply changes nothing.
	 */
	private void setSlowUpdate(int period) {
		Gbm16Protocol lh = link;
		Gbm16MessageType cmd = Gbm16MessageType.CONF_SET; 
		int payloadSize = 8;
		ByteWriter wr = new ByteWriter(payloadSize);
		wr.writeByte(0x02);
		wr.writeShort(slowUpdateSetting);
		wr.writeByte(1);
		wr.writeByte(period);
		Gbm16Message msg = Gbm16Message.createWithPayload(cmd, wr);
		Gbm16Message ack = lh.sendAndWait(msg);
		if ((ack != null) && (ack.payloadLength() >= 3)) {
			int ok = ack.getByteAt(2);
			if (ok == 0) {
				if (log8.isLoggable(Level.CONFIG)) {
					log8.config("Slow update set to " + period + " s.");
				}
			}
		}
	}
	
	@Override
	public void flush() {
		// Called as the last step of getOutput; stop dispatches the opposite state.
		dispatch(PowerState.GO);
		log8.config("Gbm16XN -> GO");
	}

	@Override
	protected void initializeDevices() {
		link.closeOnce();
	}

	/**
	 * A timed-out request leaves state unchanged; a reply is parsed like an unsolicited fast
	 * status.
	 */
	public void requestFastStats() {
		Gbm16Message msg = link.request(Gbm16MessageType.FAST_STAT_GET);
		if (msg != null) {
			handleFastStat(msg);
		}
	}

	public void requestIdentity() {
		Gbm16Message msg = link.request(Gbm16MessageType.IDENTIFY);
		if (msg != null) {
			handleIdentity(msg);
		}
	}
	
	@Override
	public void setTimeout(int millis) {
	}

	/**
	 * Processes an unsolicited message received from the device.
	 * 
	 * @param msg Event for processing.
	 */
	protected void sendGameEvent(Gbm16Message msg) {
		// The ack flag is only logged; dispatch below still goes by the command.
		if (msg.isAck()) {
			log8.fine("Ack in event processing: " + msg);
		}
		switch (msg.getCommand()) {
		case DEBUG:
			if (log8.isLoggable(Level.CONFIG)) {
				log8.config("Debug: " + msg.readString(0, msg.payloadLength()));
			}
			break;
		// Answers the device's identify request with this application's name and version, with
		// fixed vendor and serial strings.
		case IDENTIFY:
			AppInfo ai = AppInfo.getInstance();
			ByteWriter wr = new ByteWriter(64);
			wr.writeInt(0);
			wr.writeString("ExampleVendor"); // vendor
			wr.writeString(ai.getName()); // product
			wr.writeString("123456"); // serial
			wr.writeString(ai.getVersion().formatWithSeparator("")); // sw
			sendResponse(msg, wr);
			break;
		case SERIALIZE:
			wr = new ByteWriter(4);
			// Replies with a fixed 4-byte value.
			wr.writeInt(0x712971);
			sendResponse(msg, wr);
			log8.config("Serialize");
			break;
		case REQ_UPDATE:
			// Logged only; like DEBUG it gets no acknowledgement.
			log8.config("Request update");
			break;
		case UNKNOWN:
		default:
			// Only frames with no flag bits are acknowledged, so acks or no-reply frames of an
			// unrecognised type are just logged.
			if (msg.isEvent()) {
				acknowledge(msg);
			}
			log8.info("Event: " + msg);
			break;
		case FAST_STAT_GET:
		case FAST_STAT_NFC:
			// A status frame too short to parse is still acknowledged, since the handler only
			// returns early.
			handleFastStat(msg);
			acknowledge(msg);
			break;
		case SLOW_STAT_GET:
		case SLOW_STAT_NFC:
			handleSlowStat(msg);
			acknowledge(msg);
			break;
		}
	}
	
	@Override
	public void getOutput() throws IOException {
		sleep(5);
		// Discards pending input before the first request.
		link.flushInput();
		sleep(20);
		requestIdentity();
		sleep(40);
		fetchOcLimits();
		createChannels(deviceInfo, overcurrentLimit);
		sleep(60);
		setSlowUpdate(updatePeriod);
		sleep(80);
		requestFastStats();
		sleep(100);
		flush(); 
	}
	
	@Override
	public void stop() {
		dispatch(PowerState.STOP);
		log8.config("Gbm16XN -> STOP");
	}
}
