/*
 * Drives a manager device over an S88Message link: it turns booster power, locomotive speed and
 * function, accessory and CV requests into device commands, and turns incoming booster, status,
 * diagnostics and RailSpeed events into block states, device groups and status messages. Each send
 * method either hands the request to activeProtocol, a Transmitter built in initLocomotives, or,
 * when that is null, packs the command bytes itself. initLocomotives must run before the send
 * paths are used, because it picks the transmitter, reads and configures the RailSpeed list,
 * publishes module status and schedules the timer tasks; clearQueue and close undo this. Booster
 * channels are numbered two per module, so module m owns channels 2m-1 and 2m.
 */
package app.booster;

import app.control.DecoderProtocol;
import app.control.Frame;
import app.control.LocSpeedInfo;
import app.control.MessageDispatcher;
import app.control.Outcome;
import app.control.DecoderController;
import app.control.PowerState;
import app.control.ProtocolDevicePair;
import app.control.ProtocolDispatcher;
import app.control.ProtocolSet;
import app.control.Scheduler;
import app.control.StreamPair;
import app.control.Transmitter;
import app.control.ValueListener;
import app.device.model.ChannelInfo;
import app.device.model.ChannelValue;
import app.device.model.DeviceGroup;
import app.device.model.DeviceInfo;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.drawing.Color2;
import app.project.Version;
import app.railway.control.AccessoryListener;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AddressChain;
import app.railway.control.BitVector;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.DeviceEntry;
import app.railway.control.DeviceList;
import app.railway.control.ElementId;
import app.railway.control.IdCache;
import app.railway.control.Locomotive;
import app.railway.control.MeasureUnit;
import app.railway.control.PowerReading;
import app.railway.control.SpeedType;
import app.railway.control.TrackPosition;
import app.railway.control.Scale;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.util.MapFactory;
import app.util.Sleeper;
import app.util.Status;
import app.codec.CodecAlphabets;
import dcc.packet.DccSender;
import dcc.packet.EncoderConfig;
import galvenor.generator.MotorolaDriver;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.EOFException;
import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Manages the boosters and RailSpeed modules connected to a manager device. */
public final class BoosterManager extends S88Base implements ValueListener {
	private static Logger logger = Logger.getLogger(BoosterManager.class.getName());
	/**
	 * Shared by every instance; turns a module number into the ElementId used for findModule
	 * lookups and in published device records.
	 */
	private static final IdCache addressFactory=IdCache.create(64);
	
	
	/**
	 * Prebuilt queries reused on every poll. 255 is the module value this class also uses
	 * elsewhere to address all modules, and the last BOOSTER_STATUS byte selects the reply
	 * variant: 0 here, 1 in publishStatus, 2 in updateRailSpeeds.
	 */
	private static final S88Message watchdogQuery=S88Message.createWithData(CommandCode.SET_WATCHDOG,1), 
			statusQuery=S88Message.createWithData(CommandCode.BOOSTER_STATUS,255,0),
			diagnosticsQuery=S88Message.createWithData(CommandCode.BOOSTER_DIAGNOSTICS,255);
	
	/**
	 * Null means the raw-command path; each send method branches on this field.
	 */
	private volatile Transmitter activeProtocol;
	/**
	 * Replaced as a whole by updateRailSpeeds and never changed in place, so a reader holding one
	 * reference sees a consistent list.
	 */
	private volatile DeviceList railSpeeds=DeviceList.EMPTY;
	
	private final Scheduler timer=new Scheduler("Manager timer");
	/**
	 * Taken from the handler. Values of 0 or less disable schedulePoll. Status is polled by
	 * pollChannels when the value is under 1000, and by checkWatchdog when it is exactly 0 or at
	 * least 1000.
	 */
	private final int pollInterval;
	
	private final EncoderConfig config;
	
	
	/**
	 * Decides which Transmitter initLocomotives builds and guards every outgoing request.
	 */
	private ProtocolSet protocolSupport;
	private final AccessoryListener railSpeedSink;
	/**
	 * Holds per-module speed and length between RailSpeed events until a front-measure event
	 * reports and removes them.
	 */
	private final MeasurementCache railSpeedTracker;
	/**
	 * Exists only when vehicles or accessories are configured; initializeDevices registers it and
	 * initLocomotives unregisters it.
	 */
	private final MessageDispatcher periodicTask;

	public BoosterManager(StreamPair pair,ManagerHandler handler) {
		super(pair,handler,25);
		pollInterval=handler.getCurrentState();
		config=handler;
		protocolSupport=ProtocolSet.ofCollection(handler.getListener());
		
		this.railSpeedSink=getGameState().getBlockState();
		this.railSpeedTracker=new MeasurementCache();
		
		// Built once at construction, so a later change in vehicles or accessories does not create
		// or drop it.
		this.periodicTask=hasVehicles() || hasAccessories()?new RequestHandler(this,handler.getSettings(),handler.getOwner()):null;
	}

	private ModuleDescriptor buildModuleMessage(ElementId elementId,String name,ImmutableList2<ChannelInfo> channels) {
		// The descriptor properties carry the display name and this module number.
		Integer moduleNumber=elementId.getShifted(0);
		Map<String, Object> properties=MapFactory.newHashMap(2);
		properties.put("name",name);
		properties.put("module",moduleNumber);
		return ModuleDescriptor.create(elementId,properties,channels);
	}

	/**
	 * Builds the three display channels of a booster. Voltage thresholds run 10 to 28 with red at
	 * both ends and green in the middle. Both current channels share thresholds at 75%, 87.5% and
	 * 100% of maxAmps; with 2.5 these are 1.875, 2.1875 and 2.5.
	 */
	private ImmutableList2<ChannelInfo> buildSeriesConfig(float maxAmps) {
		float[] voltValues={10,12,20,24,28};
		Color2[] voltColors={Color2.CRIMSON,Color2.GOLDENROD,Color2.DEFAULT_GREEN,Color2.GOLDENROD,Color2.CRIMSON};
		
		float[] ampValues={0.75f*maxAmps,0.875f*maxAmps,maxAmps};
		Color2[] ampColors={Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON};
		return ImmutableList2.of(
			ChannelInfo.createDefault(0,MeasureUnit.VOLTAGE,voltValues,voltColors),
			ChannelInfo.create(1, MeasureUnit.CURRENT, MeasureUnit.CURRENT.getLabel()+" A",ampValues,ampColors),
			ChannelInfo.create(2, MeasureUnit.CURRENT, MeasureUnit.CURRENT.getLabel()+" B",ampValues,ampColors)
		);
	}

	/**
	 * Builds one PowerReading and gives it to every block on the channel; when no block uses the
	 * channel nothing is built.
	 */
	private void publishRange(int channel, float voltage, float current) {
		AbstractSet<Block2> set = getBlocks(channel);
		if (!set.isEmpty()) {
			PowerReading change=PowerReading.ofVoltageCurrent(voltage, current);
			for (Block2 block : set) block.setReading(change);
		}
	}

	private boolean sendRailSpeedConfig(int mroAddress, Scale metrics,boolean enabled,boolean autoReset) {
		// The scale factor is sent as a rounded tenth-unit value split into high and low bytes;
		// for example, a factor of 87 gives 870, sent as 3 and 102.
		int feetValue=Math.round(metrics.getFactor()*10);
		CommandCode cmd=CommandCode.SET_CONFIG_RAILSPEED;
		// Returns true when any answer arrives, whatever its content.
		return exchange(S88Message.createWithData(cmd,mroAddress,feetValue>>8, feetValue&0xff, Labels.LANG_FLAG,toBit(enabled),toBit(autoReset)))!=null;
	}

	private boolean isProtocolSupported(Protocol protocol) {
		// Master protocols count as supported only when Motorola is in the set; others are checked
		// against the set directly.
		return protocol.isMaster()?protocolSupport.contains(DecoderProtocol.MOTOROLA):protocolSupport.supports(protocol);
	}

	private boolean isAddressSpecial(BoosterStatus status) {
		return status.hasCode() && status.isOn();
	}

	private int toBit(boolean value) {
		return value?1:0;
	}

	/**
	 * Each flag sets one of the module's two channels; flush and stop pass 255 to switch every
	 * module at once.
	 */
	private boolean sendBoosterState(int mroAddress, boolean on1, boolean on2) {
		return sendAndCheck(CommandCode.BOOSTER_ON, mroAddress, toBit(on1), toBit(on2));
	}

	/**
	 * Stops the poll and watchdog tasks; called from clearQueue and when checkWatchdog hits an I/O
	 * failure.
	 */
	private void stopTimer() {
		timer.shutdown(50);
		logger.fine("Timer canceled");
	}

	//Misc
	private void sendWatchdog(boolean on) {
		// Logs only when the device acknowledges the change.
		if (sendAndCheck(CommandCode.SET_WATCHDOG, toBit(on))) {
			if (on) logger.fine("Poll for watchdog");
			else logger.config("Stop watchdog");
		}
	}

	/**
	 * Returns true on any answer and logs non-empty replies. An IOException is passed to
	 * handleIOException and turned into false, so callers never see it.
	 */
	private boolean sendCommand(CommandCode cmd, int... param) {
		S88Message msg=S88Message.createWithData(cmd, param);
		try {
			// exchange() can throw IOException without declaring it
			if (false) throw (IOException) null;
			S88Message answer=exchange(msg); 
			if (answer!=null) {
				if (answer.payloadLength()>0 && logger.isLoggable(Level.CONFIG)) logger.config("Response "+answer);
				return true;
			}
		} catch (IOException exception) {
			handleIOException(exception);
		}
		return false;
	}

	/**
	 * A NaN value makes onValue show the indexed label instead of a number, which blanks each
	 * display. Then 255 deactivates every RailSpeed.
	 */
	private void clearRailSpeeds() {
		for (DeviceEntry entry : railSpeeds){
			onValue(entry.getAddress(), Float.NaN, "");
		}
		setActiveRailSpeed(255, false);
	}

	private void notifyBoosterChannel(int channelAddress, int voltageCode) {
		AbstractSet<Block2> blocks=getBlocks(channelAddress);
		if (blocks.isEmpty()) return;
		
		// Decoded once and shared by all blocks on the channel.
		BoosterStatus status=BoosterStatus.fromCode(voltageCode);
		for (Block2 block : blocks) setNodeState(block, status);
	}

	/**
	 * The payload holds module, status of channel 1 and status of channel 2. Fewer than three
	 * bytes are logged and ignored.
	 */
	private void handleBoosterEvent(S88Message eventMessage) {
		int dataCount=eventMessage.payloadLength();
		if (dataCount<3) {
			logger.warning("Not enough data in Booster event "+dataCount);
			return;
		}
		int moduleId=eventMessage.getValueAt(0);
		int status1=eventMessage.getValueAt(1);
		int status2=eventMessage.getValueAt(2);
		
		// Module 255 with equal statuses applies one state to every block. Otherwise the module's
		// two channels are updated, for example module 3 sets channels 5 and 6. An unknown module
		// triggers a refresh instead.
		if (moduleId==255 && status1==status2) {
			notifyAllListeners(status1);
		} else if (!isMissingBooster(moduleId)) {
			int baseChannel=((moduleId-1)<<1);
			notifyBoosterChannel(baseChannel+1,status1);
			notifyBoosterChannel(baseChannel+2, status2);
		}
	}

	private void updateProtocolState() {
		// Used at close and when no vehicles or accessories exist: it reconfigures the generator
		// while a transmitter is active, otherwise it closes the protocols.
		sendRequest(activeProtocol!=null?CommandCode.SET_CONFIG_GENERATOR:CommandCode.CLOSE_PROTOCOLS);
	}

	/**
	 * After the header comes a count, then three bytes per module: module index and one status
	 * code per channel. The bound check rejects short payloads; with a header of 0 and a count of
	 * 2, the payload needs at least 7 bytes.
	 */
	private void handleStatus(S88Message infoMessage) {
		int index=infoMessage.getHeaderLength();
		int moduleCount=infoMessage.getValueAt(index++);
		if (3*moduleCount+index>infoMessage.payloadLength()) {
			logger.warning("Illegal record count in status "+moduleCount);
			return;
		}
		for (int bi=0;bi<moduleCount;bi++) {
			int moduleIndex=infoMessage.getValueAt(index++);
			int voltageCode1=infoMessage.getValueAt(index++);
			int voltageCode2=infoMessage.getValueAt(index++);
			int baseChannelIndex=((moduleIndex-1)<<1);
			
			notifyBoosterChannel(baseChannelIndex+1, voltageCode1);
			notifyBoosterChannel(baseChannelIndex+2, voltageCode2);
		}
	}

	private void schedulePoll() {
		// Schedules RequestFeedbacksTask only when pollInterval is positive.
		if (pollInterval>0) timer.schedule(pollInterval, new RequestFeedbacksTask(this));
	}

	/**
	 * Expects a count after the header, then four bytes per module. Each record becomes a
	 * DeviceInfo, and all of them are sent as one unnamed group.
	 */
	private void handleDiagnostics(S88Message diagnosticsMessage) {
		int index=diagnosticsMessage.getHeaderLength();
		int moduleCount=diagnosticsMessage.getValueAt(index++);
		if (4*moduleCount+index>diagnosticsMessage.payloadLength()) {
			logger.warning("Illegal record count in current "+moduleCount);
			return;
		}
		
		DeviceInfo[] devices=new DeviceInfo[moduleCount];
		for (int i=0;i<moduleCount;i++) {
			devices[i] = createModuleState(diagnosticsMessage, index);
			// createModuleState advances only its own copy of index, so the caller must step past
			// the four bytes here.
			index += 4; //next group of 4 records	
		}
		
		sendGameEvent(DeviceGroup.createUnnamed(devices));
	}

	/**
	 * Reads module, speed code and two current codes from index. It both returns the readings and
	 * pushes them to the module's two channels; module 2, for example, updates channels 3 and 4.
	 */
	private DeviceInfo createModuleState(S88Message diagnosticsMessage, int index) {
			int moduleCode = diagnosticsMessage.getValueAt(index++);
			int speedCode = diagnosticsMessage.getValueAt(index++);
			int currentCode1 = diagnosticsMessage.getValueAt(index++);
			int currentCode2 = diagnosticsMessage.getValueAt(index++);
			float speedValue = toVelocity(speedCode);
			float current1=toVoltage(currentCode1);
			float current2=toVoltage(currentCode2);
			ChannelValue[] readings={new ChannelValue(0,speedValue),new ChannelValue(1,current1),new ChannelValue(2,current2)};
			
			int moduleCode2=(moduleCode)-1;
			int moduleCode3=moduleCode2<<1;
			publishRange(moduleCode3+1,speedValue,current1);
			publishRange(moduleCode3+2,speedValue,current2);
			return DeviceInfo.createWith(addressFactory.get(moduleCode), readings);
	}

	//Railspeed
	private void scheduleStatusCheck() {
		// Runs ReinitTask once after a 1000 delay.
		timer.schedule(1000, new ReinitTask(this));
	}

	/**
	 * Needs at least eight payload bytes. It updates the tracked measurement, then handles the
	 * brake or front-measure flag; events from modules not in the published list are dropped after
	 * triggering a refresh.
	 */
	private void handleRailSpeedEvent(S88Message eventMessage) {
		int dataCount=eventMessage.payloadLength();
		if (dataCount<8) {
			logger.warning("Not enough data in RailSpeed event "+dataCount);
			return;
		}
		
		int moduleId=eventMessage.getValueAt(0);
		if (isMissingBooster(moduleId)) return;
		
		int type=eventMessage.getValueAt(1);
		int info=eventMessage.getUnsignedValueAt(2);
		
		boolean brake=eventMessage.getValueAt(4)!=0;
		boolean frontMeasure=eventMessage.getValueAt(5)!=0;
		// An info value of 0 leaves the tracker unchanged. Type 1 is converted with the layout
		// scale; for example, 500 with factor 87 gives 500*3.6/1000*87 = 156.6. Type 2 divides by
		// ten, so 1234 becomes 123.4.
		if (info>0) switch (type) {
			case 1: {
				Scale metrics=getBlockList().getScale();
				railSpeedTracker.updateSpeed(moduleId,info * 3.6f / 1000 * metrics.getFactor());
			} break;
			case 2: {
				railSpeedTracker.updateLength(moduleId,info / 10f);
			} break;
		}
		
		// A brake flag with no stored measurement removes the device entry from the sink; the
		// brake flag takes precedence over front measure.
		if (brake) {
			Measurement speedData=railSpeedTracker.get(moduleId);
			if (speedData == null) {
				DeviceEntry entry=railSpeeds.get(moduleId);
				if (entry!=null) railSpeedSink.onRemoved(entry);
			}
		} else if (frontMeasure) {
			// Removing the measurement lets the next pass start from an empty record.
			Measurement speedData=railSpeedTracker.remove(moduleId);
			if (speedData!=null) {
				DeviceEntry entry=railSpeeds.get(moduleId);
				if (entry!=null) railSpeedSink.onTypeChanged(entry,speedData);
				String message;
				// Length is shown only when a positive length was recorded.
				if (speedData.getLength()>0) message=String.format("RailSpeed (%d), Speed=%.1f km/h, Length=%.1f cm",speedData.getAddress(),speedData.getSpeed(),speedData.getLength());
				else message=String.format("RailSpeed (%d), Speed=%.1f km/h",speedData.getAddress(),speedData.getSpeed());
				// Shown as a status message with duration 10.
				dispatchEvent(Status.of(message,10));
				if (logger.isLoggable(Level.CONFIG)) logger.config("RailSpeed "+speedData);
			}
		}
	}

	//Status
	private void publishStatus() {
		S88Message answer=sendRequest(CommandCode.BOOSTER_STATUS,255,1);
		if (answer!=null) {
			int moduleCount=answer.getValueAt(0);
			if (3*moduleCount+1>answer.payloadLength()) {
				logger.warning("Illegal record count in status "+moduleCount);
				return;
			}
			
			// A single read of the volatile field keeps the count and the listed entries
			// consistent.
			DeviceList devices=this.railSpeeds;
			int railSpeedsCount=devices.size();
			ImmutableList2<ChannelInfo> channels=buildSeriesConfig(2.5f);
			
			DequeList<ModuleDescriptor> entries=DequeList.withCapacity(moduleCount+railSpeedsCount);
			for (int index=0;index<moduleCount;index++) {
				// Only the first byte of each three-byte record is used here.
				int moduleIndex=answer.getValueAt(1+index*3);
				entries.add(buildModuleMessage(addressFactory.get(moduleIndex), "Booster",channels));
			}
			
			channels=ImmutableList2.empty();
			for (DeviceEntry entry : devices) {
				entries.add(buildModuleMessage(addressFactory.get(entry.getAddress()), "RailSpeed", channels));
			}
			
			StringBuilder message=new StringBuilder();
			Version version=getDeviceInfo();
			if (version!=null) {
				message.append("Manager v");
				version.appendTo(message, "");
				message.append(" | ");
			}
			message.append(moduleCount).append(" Booster");
			if (moduleCount!=1) message.append('s');
			
			if (railSpeedsCount>0) {
				message.append(", ").append(railSpeedsCount).append(" RailSpeed");
				if (railSpeedsCount!=1) message.append('s');
			}
			sendDeviceData(ModuleGroup.createFrom(message.toString(), entries));
			handleStatus(answer);
		}
	}

	/**
	 * Asks for variant 2 of the status and takes the first byte of each three-byte record as a
	 * RailSpeed address. It returns true and publishes the list only when it differs from the
	 * stored one, so callers reconfigure devices only on change.
	 */
	private boolean updateRailSpeeds() {
		S88Message state=sendRequest(CommandCode.BOOSTER_STATUS,255,2);
		if (state==null) return false;
		int moduleCount=state.getValueAt(0);
		if (1+moduleCount*3>state.payloadLength()) {
			logger.warning("Illegal record count in status "+moduleCount);
			return false;
		}
		
		DequeList<DeviceEntry> entries=DequeList.empty();
		for (int index=0;index<moduleCount;index++) {
			int moduleAddress=state.getValueAt(1+index*3);
			entries.add(new DeviceEntry(SpeedType.RAILSPEED,moduleAddress, ""));
		}
		DeviceList rails=DeviceList.copyOf(entries);
		if (rails.equals(railSpeeds)) return false;
		
		this.railSpeeds=rails;
		sendMeasurement(rails);
		return true;
	}

	/**
	 * Enables each RailSpeed with auto-reset off, blanks its display, then activates all of them
	 * with 255.
	 */
	private void activateRailSpeeds() {
		Scale metrics=getBlockList().getScale();
		
		for (DeviceEntry entry : railSpeeds){
			int railSpeedAddress=entry.getAddress();
			sendRailSpeedConfig(railSpeedAddress, metrics, true, false);
			onValue(railSpeedAddress, Float.NaN, "");
		}
		setActiveRailSpeed(255, true);
	}

	private void sendProtocolInit() {
		// Sends the supported protocol values, as a generator configuration while a transmitter
		// exists and as a protocol init otherwise.
		if (activeProtocol!=null) sendRequest(CommandCode.SET_CONFIG_GENERATOR,protocolSupport.getValues());
		else sendRequest(CommandCode.INIT_PROTOCOLS, protocolSupport.getValues());
	}

	//Status & diagnostics	
	private void pollStatus() {
		// Returns without polling when isSupported(2, 0) is true.
		if (isSupported(2, 0)) return;
		S88Message answer=exchange(statusQuery);
		if (answer!=null) {
			handleStatus(answer);
		}
	}

	private float toVoltage(int rawReading) {
		// Linear scaling: 0 maps to 0 and 255 to about 2.5, matching the 2.5 maximum used for the
		// current channels.
		return 0.009803922f*rawReading;
	}

	private boolean isAutoOff() {
		return isSupported(4,0);
	}

	private int toNativeAddress(int address) {
		// With the accessory offset set, the address is raised by 3; otherwise it is lowered by 1.
		// For example, 10 becomes 13 or 9.
		return config.isAccessoryOffset()?address+3:address-1;
	}

	private boolean isMonitoringEnabled() {
		return isSupported(1, 37);
		
	}

	private int toLongAddress(int address) {
		// Addresses below the configured limit keep only their low 7 bits; others get the two top
		// bits of a 16-bit value set. With a limit of 128, 3 stays 3 and 1000 becomes 0xC3E8.
		return address<config.getLongAddress()?address&0x007f:address|0xc000;
	}

	private int toShortAddress(int address) {
		// With the accessory offset set, the address is kept; otherwise it is lowered by 1.
		return config.isAccessoryOffset()?address:address-1;
	}

	private float toVelocity(int rawReading) {
		// Linear scaling: 0 gives 1.791667 and 12 gives 3.041667.
		return 1.791667f+0.10416666666666666666666666666666f*rawReading;
	}

	/**
	 * Returns true for a channel without blocks; otherwise it reports isAddressSpecial for the
	 * first block's status. sendConfiguration uses it to keep the neighbouring channel's state.
	 */
	private boolean isFirstOff(int mroAddress) {
		ImmutableSet<Block2> blocks=getBlocks(mroAddress);
		if (blocks.isEmpty()) return true;
		BoosterStatus firstStatus=blocks.getFirst().getStatus();
		return isAddressSpecial(firstStatus);
	}
	
	private void notifyAllListeners(int code) {
		Collection<Block2> blocks=getBlocks();
		if (blocks.isEmpty()) return;
		
		BoosterStatus status=BoosterStatus.fromCode(code);
		for (Block2 block : blocks){
			setNodeState(block, status);
		}
	}

	/**
	 * Returns false only for a positive module number that findModule knows. Anything else,
	 * including 0, re-reads the lists through refreshState and returns true, so the caller drops
	 * the event.
	 */
	private boolean isMissingBooster(int moduleId) {
		if (moduleId>0 && findModule(addressFactory.get(moduleId))!=null) return false;
		try {
			// refreshState() can throw IOException without declaring it
			if (false) throw (IOException) null;
			refreshState();
		} catch (IOException exception) {
			handleIOException(exception);
		}
		return true;
	}

	@Override
	public void flush() {
		if (sendBoosterState(255,true, true)) {
			dispatch(PowerState.GO);
			if (activeProtocol!=null) activeProtocol.setEnabled(true);
		}
	}

	@Override
	protected void initializeDevices() {
		if (activeProtocol!=null) activeProtocol.close();
		if (periodicTask !=null) periodicTask.register();
		super.initializeDevices();
	}

	@Override
	protected void initLocomotives() throws IOException {
		super.initLocomotives();
		if (hasVehicles() || hasAccessories()) {
			if (!isAutoOff()) {
				DecoderController channel=getSession();
				// Motorola plus DCC gives a ProtocolDispatcher, Motorola alone a MotorolaDriver,
				// and anything else a DccSender. When isAutoOff is true, no transmitter is built
				// here.
				activeProtocol=protocolSupport.contains(DecoderProtocol.MOTOROLA)?protocolSupport.contains(DecoderProtocol.DCC)?new ProtocolDispatcher(new MessageFilter(this), protocolSupport, config, channel):new MotorolaDriver(new StatusFilter(this), channel):new DccSender(new EventFilter(this), config, channel);
				activeProtocol.flushQueue();
			}
			sendProtocolInit();
		} else {
			updateProtocolState();
		}
		if (periodicTask !=null) periodicTask.unregister();
		// The RailSpeed list is read and configured only when isSupported(1, 37) holds.
		if (isMonitoringEnabled()) {
			updateRailSpeeds();
			activateRailSpeeds();
		}
		publishStatus();
		scheduleStatusCheck();
		schedulePoll();
	}

	@Override
	protected void initFeedbacks() {
	}

	@Override
	protected void clearQueue() {
		stopTimer();
		sendMeasurement(DeviceList.EMPTY);
		super.clearQueue();
	}

	/**
	 * The status poll runs here only when pollInterval is under 1000. An EOFException goes to
	 * handleIOException without logging, other I/O errors are logged first, and any other
	 * exception is logged as severe and not rethrown.
	 */
	void pollChannels() {
		try {
			// the calls below can throw IOException without declaring it
			if (false) throw (EOFException) null;
			if (pollInterval<1000) pollStatus();
			S88Message answer=exchange(diagnosticsQuery);
			if (answer!=null) {
				handleDiagnostics(answer);
			}
		} catch (EOFException exception) {
			handleIOException(exception);
		} catch (IOException exception) {
			logger.warning("Channels could not be checked:"+exception);
			handleIOException(exception);
		} catch (Exception exception) {
			logger.severe("Unexpected exception in channel timer task:"+exception);
		}
	}

	//public
	public void refreshState() {
		if (isMonitoringEnabled() && updateRailSpeeds()) activateRailSpeeds();
		publishStatus();
	}
	
	@Override
	protected Outcome writeAccessory(ProtocolDevicePair blockState,boolean on) {
		train.net.protocol.DecoderProtocol protocol=blockState.getProtocol();
		if (protocolSupport.supports(protocol)) {
			Address2 address=blockState.getDevice();
			if (activeProtocol!=null) {
				if (activeProtocol.queueAccessoryState(protocol, address, on)) return Outcome.SUCCEEDED;
			} else {
				int identifier=address.getNumber();
				
				int typeCode=ProtocolUtil.moduleTypeCode(protocol);
				
				int nativeAddress=protocol.isDcc()?toNativeAddress(identifier):identifier-1;
				int moduleCode=nativeAddress&0xFF;
				
				int moduleMsb=nativeAddress>>8;
				AccessoryState3 pos=address.getDirection();
				// The inversion option flips the direction for DCC accessories only.
				if (protocol.isDcc() && config.isInvertAccessoryOutput()) pos=pos.opposite();
				int payload=pos.isGreen()?0b1000_0001:0b1000_0000;
				
				if (on) payload|=0b00001000;
				if (sendAndCheck(CommandCode.SET_STATE, typeCode,moduleCode,moduleMsb,payload)) return Outcome.SUCCEEDED;
			}
		}
		return Outcome.FAILED;
	}

	@Override
	protected ProtocolDevicePair createAccessoryState(Address2 address,int functionCount,Controller targetDevice) {
		train.net.protocol.DecoderProtocol protocol=getProtocolFor(targetDevice);
		return new ProtocolDevicePair(protocol,address);
	}

	@Override
	protected void handleEvent(S88Message event) {
		CommandCode code=event.getResponseCode();
		switch (code) {
			case BOOSTER_ON:
				handleBoosterEvent(event);
				break;
			case BOOSTER_STATUS:
				handleStatus(event);
				break;
			case BOOSTER_DIAGNOSTICS:
				handleDiagnostics(event);
				break;
			case EVENT_RAILSPEED:
				handleRailSpeedEvent(event);
				break;
			default:
				logger.fine("Unknow event: "+event);
				break;
		}
	}

	@Override
	public void sendMessage(Locomotive loco) {
		ProtocolAddress controller=loco.getController();
		if (isProtocolSupported(controller.getProtocol())) {
			if (activeProtocol!=null) {
				activeProtocol.transmit(loco);
			} else {
				int typeCode=ProtocolUtil.commandCode(controller);
				
				for (Address address=loco.getAssignment(); address!=null; address=address.getNext()) {
					int identifier=address.getValue();
					if (controller.getProtocol().isDcc()) identifier=toLongAddress(identifier);
					int commandMsb=identifier&0xFF;
					int commandLsb=identifier>>8;
					sendRequest(CommandCode.RELEASE,typeCode,commandMsb,commandLsb);
				}
			}
		}
	}
	
	@Override
	protected boolean setSpeedStep(LocSpeedInfo speedInfo,int speed) {
		ProtocolAddress controller=speedInfo.getDecoder();
		if (isProtocolSupported(controller.getProtocol())) {
			if (activeProtocol!=null) {
				activeProtocol.sendBlock(speedInfo, speed);
				return true;
			} else {
				int index=speedInfo.getIndex();
				int typeCode=ProtocolUtil.commandCode(controller);
				if (controller.getProtocol().isDcc()) index=toLongAddress(index);

				int msb=index&0xFF;
				int lsb=index>>8;

				//Bitpacking
				int param4=speedInfo.isReverse()?0x80:0;

				if (speedInfo.isStop()) param4|=0b1000000;

				return sendAndCheck(CommandCode.SET_SPEED,typeCode,msb,lsb,param4,speed);
			}
		}
		return false;
	}
	
	@Override 
	protected boolean setFunctionGroup(Locomotive loco,int groupIndex,BitVector newFunctions,int oldCurrent) {
		ProtocolAddress controller=loco.getController();
		Protocol protocol=controller.getProtocol();
		if (isProtocolSupported(protocol)) {
			if (activeProtocol!=null) {
				activeProtocol.transmitWithOptions(loco,groupIndex,newFunctions,oldCurrent);
				return true;
			} else {
				BitVector oldFunctions=loco.getSpeedProfile();
				ProtocolAddress.AddressSkipMode skipMode=controller.getSkipMode();
					
				int typeCode=ProtocolUtil.commandCode(controller);
				if (protocol.isDcc()) groupIndex=toLongAddress(groupIndex);
				int command1=groupIndex&0xFF;
				int command2=groupIndex>>8;
				
				int current=oldCurrent;
				if (protocol.isDcc()) {
					// The first group is 5 bits wide in normal mode or at index 0; otherwise it is
					// 5 bits with first-last skipping and 4 bits without.
					if (oldCurrent==0 || skipMode.isNormal()) {
						int bits=(int)newFunctions.getBits(oldCurrent, 5);
						if (bits!=(int)oldFunctions.getBits(oldCurrent, 5)) {
							// lowest function bit moves to bit 4
							int rotated=bits>>>1;
							// For example, bits 0b00101 become 0b10010.
							if ((bits&1)!=0) rotated|=0x10;
							sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0b1000_0001,rotated&0x1f);
						}
						current=oldCurrent+5;
					} else {
						int bitCount=skipMode.isFirstLast()?5:4;
						int bits=(int)newFunctions.getBits(oldCurrent, bitCount);
						if (bits!=(int)oldFunctions.getBits(oldCurrent, bitCount)) {
							sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0b1000_0001,bits);
						}
						current=oldCurrent+bitCount;
					}
					// Next come groups of 4, 4, 8 and 8 bits with selectors 0x82 to 0x85; current
					// advances past each group whether or not it was sent.
					int value=(int)newFunctions.getBits(current, 4);
					if (value!=(int)oldFunctions.getBits(current, 4)) {
						sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0b1000_0010,value);
					}
					current+=4;
					value=(int)newFunctions.getBits(current, 4);
					if (value!=(int)oldFunctions.getBits(current, 4)) {
						sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0b1000_0011,value);
					}
					current+=4;
					value=(int)newFunctions.getBits(current, 8);
					if (value!=(int)oldFunctions.getBits(current, 8)) {
						sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0b1000_0100,value);
					}
					current+=8;
					value=(int)newFunctions.getBits(current, 8);
					if (value!=(int)oldFunctions.getBits(current, 8)) {
						sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0b1000_0101,value);
					}
					current+=8;
					int maxFunction=loco.getFunctions().lastIndex();
					int currentId=current;

					while (currentId<=maxFunction) {
						boolean oldValue=newFunctions.getBit(currentId);
						if (oldFunctions.getBit(currentId)!=oldValue) {
							// Single functions are sent as the low 7 bits of the index, with bit 7
							// as the new value, and then the index shifted right by 7; function
							// 130 switched on gives 130 and 1.
							int moduleCode1=(currentId&0b1111111);
							if (oldValue) moduleCode1|=0b1000_0000;
							int moduleCode2=(currentId>>>7);
							sendRequest(CommandCode.SET_BINARY,typeCode,command1,command2,moduleCode1,moduleCode2);
						}
						currentId++;
					}
				} else {
					// Normal mode sends selectors 0 to 4. Otherwise selectors 1 to 4 are used, and
					// with first-last skipping a fifth bit follows with selector 0.
					if (oldCurrent==0 || skipMode.isNormal()) {
						int bitsToProcess=5;
						for (int i=0;i<bitsToProcess;i++) {
							current= newFunctions.getBit(oldCurrent)?1:0;
							if (current!=(oldFunctions.getBit(oldCurrent)?1:0)) {
								sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,i,current);
							}
							oldCurrent++;
						}
					} else {
						int bitsToProcess=4;
						for (int i=1;i<bitsToProcess+1;i++) {
							current= newFunctions.getBit(oldCurrent)?1:0;
							if (current!=(oldFunctions.getBit(oldCurrent)?1:0)) {
								sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,i,current);
							}
							oldCurrent++;
						}
						if (skipMode.isFirstLast()) {
							current= newFunctions.getBit(oldCurrent)?1:0;
							if (current!=(oldFunctions.getBit(oldCurrent)?1:0)) {
								sendRequest(CommandCode.SET_FUNCTION,typeCode,command1,command2,0,current);
							}
						}
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean setAccessoryBits(Controller targetDevice,int address,int state) {
		train.net.protocol.DecoderProtocol targetProtocol=getProtocolFor(targetDevice);
		if (targetProtocol.isDcc() && protocolSupport.supports(targetProtocol)) {
			if (activeProtocol!=null) return activeProtocol.queueAccessory(targetProtocol, address, state);
			int protocolCode=ProtocolUtil.moduleTypeCode(targetProtocol);
			int moduleCode=toShortAddress(address);
			return sendAndCheck(CommandCode.SET_STATE,protocolCode,moduleCode&0xFF,moduleCode>>8,state);
		}
		return false;
	}

	@Override
	public void sendRequest(Locomotive loco,TrackPosition position,ConfigurationCommand packet) throws IOException {
		Protocol protocol=loco.getController().getProtocol();
		if (isProtocolSupported(protocol)) {
			if (position.isFirst()) {
				handleService(position.getType(), packet.getUnsignedValue());
			} else if (position.isMain()) {
				Address assigned=loco.getAssignment();
				if (assigned!=null) {
					int address=assigned.getValue();
					int cvAddress=position.getIndex();
					if (activeProtocol!=null) {
						activeProtocol.queueSlot(protocol, address, cvAddress, packet);
					} else {
						int protocolCode=ProtocolUtil.protocolKindCode(protocol);
						if (protocol.isDcc()) address=toLongAddress(address);
						
						int commandMsb=address&0xFF;
						int commandLsb=address>>8;
						int first=cvAddress-1;
						int unit=((first>>4)&0xf0)|packet.getAction().getValue();
						int moduleCode1=first&0x0FF;
						sendRequest(CommandCode.CV_VEHICLE,protocolCode,commandMsb,commandLsb,unit,moduleCode1,packet.getUnsignedValue());
					}
				}
			}
		}
	}

	/**
	 * The raw path uses sendCommand, which absorbs IOExceptions, unlike the sendRequest calls in
	 * sendMessage.
	 */
	final void releaseAddress(Protocol protocol, int id) {
		if (activeProtocol!=null) {
			activeProtocol.transmitSlot(protocol, id);
		} else {
			int typeCode=ProtocolUtil.protocolKindCode(protocol);
			if (protocol.isDcc()) id=toLongAddress(id);
			
			int commandMsb=id&0xFF;
			int commandLsb=id>>8;
			sendCommand(CommandCode.RELEASE,typeCode,commandMsb,commandLsb);
		}
	}

	@Override
	public void sendPacketRequest(Controller targetDevice,TrackPosition position,ConfigurationCommand packet) throws IOException {
		train.net.protocol.DecoderProtocol targetProtocol=getProtocolFor(targetDevice);
		if (targetProtocol.isDcc() && protocolSupport.supports(targetProtocol)) {
			if (position.isFirst()) {
				handleService(position.getType(), packet.getUnsignedValue());
			} else if (position.isMain()) {
				AddressChain addresses=targetDevice.getAddressChain();
				if (addresses!=null) {
					int address=addresses.getNumber();
					int cvAddress=position.getIndex();
					if (activeProtocol!=null) {
						activeProtocol.queueBlock(targetDevice,targetProtocol, address, cvAddress, packet);
					} else {
						int protocolCode=ProtocolUtil.moduleTypeCode(targetProtocol);
						
						int first=cvAddress-1;
						int unit=((first>>4)&0xf0)|packet.getAction().getValue();
						int moduleCode;
						if (targetDevice.getDeviceType().isPulsed()) {
							moduleCode=toNativeAddress(address);
							unit|=0x80;
						} else {
							moduleCode=toShortAddress(address);
						}
						int moduleMsb=moduleCode&0xFF;
						int moduleLsb=moduleCode>>8;

						sendRequest(CommandCode.CV_ACCESSORY,protocolCode,moduleMsb,moduleLsb,unit,first&0xff,packet.getUnsignedValue());
					}
				}
			}
		}
	}

	@Override
	public void sendConfiguration(Block2 block,BoosterStatus status) {
		Address address=block.getAssignment();
		if (address==null) {
			setNodeState(block, status);
		} else {
			boolean state1;
			boolean state2;
			int blockAddress=address.getValue();
			int blockAddress0=blockAddress-1;
			int hwAddress=(blockAddress0>>1)+1;
			if ((blockAddress&1)!=0) {
				state1=isAddressSpecial(status);
				blockAddress++;
				state2=isFirstOff(blockAddress);
			} else {
				state1=isFirstOff(blockAddress0);
				state2=isAddressSpecial(status);
			}
			if (sendBoosterState(hwAddress,state1,state2)) setNodeState(block,status);
		}
	}
	
	@Override
	public final boolean onValue(int id, float value, final String suffix) {
		String text;
		if (Float.isNaN(value)) text=Labels.formatIndexed(id,suffix);
		else text=Labels.formatArrowed(Math.round(value),suffix);
		if (text.length()>16) text=text.substring(0,16);
		return exchange(S88Message.createWithText(CommandCode.SET_TEXT_RAILSPEED,id,text,CodecAlphabets.standard()))!=null;
	}
	
	@Override
	public final boolean onFlag(int id, boolean defined) {
		return sendRailSpeedConfig(id, getBlockList().getScale(), !defined, false);
	}
	/**
	 * Makes up to three attempts. A missing or empty reply stops at once. A positive first byte
	 * means success. A third byte other than 1 is logged as an error and stops; otherwise the
	 * method waits 20 ms and tries again, and false is returned when every attempt fails.
	 */
	final boolean sendWithRetry(Frame frame) {
		for (int retryCount=0;retryCount<3;retryCount++) {
			S88Message statReply=exchange(S88Message.fromTrack(frame));
			if (statReply!=null) {
				int statReplySize=statReply.payloadLength();
				if (statReplySize==0) {
					if (logger.isLoggable(Level.WARNING)) logger.warning("Message not added: "+frame);
					break;
				} else {
					int messageCount=statReplySize>0?statReply.getValueAt(0):0;
					if (messageCount>0) return true;
					
					int statusCode=statReplySize>2?statReply.getValueAt(2):1;
					if (statusCode!=1) {
						if (logger.isLoggable(Level.WARNING)) logger.warning("Error ("+statusCode+") in message: "+frame);
						break;
					}
					
					if (logger.isLoggable(Level.CONFIG)) logger.config("Taking a nap, because sending too fast");
					Sleeper.sleepMillis(20L);
					messageCount=statReplySize>1?statReply.getValueAt(1):0;
					if (messageCount>0 && logger.isLoggable(Level.CONFIG)) logger.config(messageCount+" messages sent, so sending to slow");
				}
			} else break;
		}
		return false;
	}

	/**
	 * Sends the watchdog query and, when pollInterval is 0 or at least 1000, also polls status.
	 * Any I/O failure stops the timer before handleIOException, so the tasks do not keep running
	 * on a failed link.
	 */
	void checkWatchdog() {
		try {
			// the calls below can throw IOException without declaring it
			if (false) throw (EOFException) null;
			S88Message answer=exchange(watchdogQuery);
			if (answer==null) logger.warning("Could not write watchdog");
			if (pollInterval==0 || pollInterval>=1000) pollStatus();
		} catch (EOFException exception) {
			stopTimer();
			handleIOException(exception);
		} catch (IOException e) {
			stopTimer();
			logger.warning("Watch dog could not be checked:"+e);
			handleIOException(e);
		} catch (Exception e) {
			logger.severe("Unexpected exception in watch dog task:"+e);
		}
	}

	/**
	 * 255 addresses every RailSpeed, as used by clearRailSpeeds and activateRailSpeeds.
	 */
	public final boolean setActiveRailSpeed(int deviceId, boolean enabled) {
		return sendAndCheck(CommandCode.SET_ACTIVE_RAILSPEED, deviceId,toBit(enabled));
	}

	@Override
	public void close() throws IOException {
		sendWatchdog(false);
		clearRailSpeeds();
		if (hasVehicles() || hasAccessories()) updateProtocolState();
		super.close();
	}

	@Override
	public void stop() {
		if (activeProtocol!=null) activeProtocol.setEnabled(false);
		if (sendBoosterState(255,false, false)) dispatch(PowerState.STOP);
	}
}
