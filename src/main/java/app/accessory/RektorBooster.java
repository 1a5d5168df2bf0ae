/*
 * Connects the railway control to a booster and command unit over a request/response stream.
 * Speed, function, accessory, CV and power requests either go straight to the unit as commands
 * through `requester`, or are handed to a `generator` Transmitter when one was created at
 * start-up. Incoming packets are routed by `sendGameEvent` to handlers that decode booster,
 * status, diagnostics and rail-speed records, update the matching blocks and publish measurements.
 * `initLocomotives` sets the device up in order: it picks the generator, configures protocols,
 * loads modules, then starts the channel check and polling timers. `clearQueue` and `close` undo
 * this, and the shared state (`generator`, `railSpeeds`, `railSpeedLengths`) is read by both
 * command methods and event handlers.
 */
package app.accessory;

import app.booster.Labels;
import app.booster.MeasurementCache;
import app.booster.ProtocolUtil;
import app.control.DecoderProtocol;
import app.control.Frame;
import app.control.LocSpeedInfo;
import app.control.MessageDispatcher;
import app.control.Outcome;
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
import app.util.MapFactory;
import app.util.Sleeper;
import app.util.Status;
import dcc.packet.DccSender;
import dcc.packet.EncoderConfig;
import galvenor.generator.MotorolaDriver;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class RektorBooster extends DeviceBase implements ValueListener {
    /**
     * Static, so one logger is shared by every instance; the level checks below keep string
     * building out of the hot paths.
     */
    private static Logger log15 = Logger.getLogger(RektorBooster.class.getName());

    /**
     * Static cache of up to 64 element ids, shared by all instances; module indexes from module
     * lists and diagnostics records are mapped through it so the same index yields the same id.
     */
    private static final IdCache addressCache = IdCache.create(64);

    /**
     * Null means commands are built here and sent directly through the requester; non-null means
     * every vehicle and accessory path delegates to it. Volatile because timer tasks and event
     * handlers read it while initLocomotives may assign it.
     */
    private volatile Transmitter generator;

    /**
     * Replaced as a whole by loadModules rather than mutated, so readers iterating it see one
     * consistent list; starts empty until modules are loaded.
     */
    private volatile DeviceList railSpeeds = DeviceList.EMPTY;

    private final Scheduler timer = new Scheduler("Rektor timer");
    /**
     * Taken from the configuration; a value of zero or less disables the polling task in
     * schedulePolling.
     */
    private final int pollIntervalMillis;

    private final EncoderConfig config;

    private ProtocolSet protocolSupport;
    private final AccessoryListener notifier;

    /**
     * Holds the speed or length already measured for a rail-speed module between its enter and
     * exit sensor events; the exit event removes the entry and reports it.
     */
    private final MeasurementCache railSpeedLengths;
    /**
     * Null when there are no vehicles and no accessories; otherwise it is unregistered during
     * initLocomotives and registered again in initializeDevices.
     */
    private final MessageDispatcher watchdogChecker;

    public RektorBooster(StreamPair streams, RektorDevice conf) {
        super(streams, conf, 25);
        // The polling interval comes from the configuration's current-state value.
        pollIntervalMillis = conf.getCurrentState();
        config = conf;
        protocolSupport = ProtocolSet.ofCollection(conf.getListener());
        notifier = getGameState().getBlockState();
        railSpeedLengths = new MeasurementCache();
        watchdogChecker = hasVehicles() || hasAccessories()
            ? new EventAdapter(this, conf.getSettings(), conf.getOwner()) : null;
    }

    /**
     * Builds the module descriptor announced in the device data; only booster types get
     * measurement channels, and only LODI_BOOSTER adds a temperature channel, with 2.3 as the
     * maximum current.
     */
    private ModuleDescriptor createDeviceEntry(
            ElementId eid, BoosterType type, String name) {
        var id = eid.getShifted(0);
        var attrs = MapFactory.<String,Object>newHashMap(2);

        var measures = type.isBooster()
            ? createMeasurements(2.3F, type == BoosterType.LODI_BOOSTER)
            : ImmutableList2.<ChannelInfo>empty();

        attrs.put("module", id);
        attrs.put("type", type);
        attrs.put("name", name);
        return ModuleDescriptor.create(eid, attrs, measures);
    }

    /**
     * The channel indexes 0 to 3 created here must match the ChannelValue indexes written by
     * handleDiagnostics: voltage, current A, current B and temperature.
     */
    private ImmutableList2<ChannelInfo> createMeasurements(
            float maxCurrent, boolean hasTemperature) {
        // Voltage thresholds are symmetric around the green middle band, so both too low and too
        // high values turn goldenrod and then crimson.
        var volts = new float[] { 10, 12, 20, 24, 28 };
        var voltColors = new Color2[] {
            Color2.CRIMSON, Color2.GOLDENROD, Color2.DEFAULT_GREEN,
            Color2.GOLDENROD, Color2.CRIMSON
        };

        // Current thresholds scale with the maximum; for 2.3 they are 1.725, 2.0125 and 2.3.
        var amps = new float[] {
            maxCurrent * 0.75F, maxCurrent * 0.875F, maxCurrent };
        var ampsColors = new Color2[] {
            Color2.DEFAULT_GREEN, Color2.GOLDENROD, Color2.CRIMSON
        };

        // The array grows to four slots only when a temperature channel follows at index 3.
        var infos = hasTemperature ? new ChannelInfo[4] : new ChannelInfo[3];

        if (hasTemperature) {
            var tempLevels = new float[] { 40, 60, 100 };
            var tempColors = new Color2[] {
                Color2.AZURE, Color2.BRIGHT_ORANGE, Color2.DEFAULT_RED };
            infos[3] = ChannelInfo.createDefault(
                3, MeasureUnit.TEMPERATURE, tempLevels, tempColors);
        }
        infos[0] = ChannelInfo.createDefault(
            0, MeasureUnit.VOLTAGE, volts, voltColors);
        infos[1] = ChannelInfo.create(1,
            MeasureUnit.CURRENT, MeasureUnit.CURRENT.getLabel() +
            " A", amps, ampsColors);
        infos[2] = ChannelInfo.create(2,
            MeasureUnit.CURRENT, MeasureUnit.CURRENT.getLabel() +
            " B", amps, ampsColors);

        return ImmutableList2.of(infos);
    }

    /**
     * Applies one combined reading to every block registered for a block address; nothing is built
     * when no block uses that address.
     */
    private void broadcastSpeed(int address, float rmsVoltage, float current, float temperature) {
        var blocks = getBlocks(address);
        if (!blocks.isEmpty()) {
            var reading = PowerReading.of(rmsVoltage, current, temperature);
            blocks.forEach((b) -> b.setReading(reading));
        }
    }

    /**
     * The scale factor is sent as a rounded tenth-based value split into high and low bytes; a
     * factor of 87 gives 870, sent as 3 and 102.
     */
    private boolean setSpeedConfig(int sensorId, Scale pref,
            boolean doSpeedDetection, boolean doLengthDetection) {
        int distMm = Math.round(pref.getFactor() * 10.F);
        return requester.trySendCommand(Command.SET_CONFIG_RAILSPEED, sensorId,
            distMm >> 8, distMm & 0xFF, Labels.LANG_FLAG,
            doSpeedDetection ? 1 : 0, doLengthDetection ? 1 : 0);
    }

    /**
     * Returns true only when a response arrived, whether or not it carried a payload; I/O failures
     * are passed to handleIOException and reported as false.
     */
    private boolean sendCommand(Command command, int... data) {
        try {
            // The requester's writes throw IOException sneakily; this keeps the handler below valid.
            if (false) throw new IOException();
            var response = requester.sendCommand(command, data);
            if (response != null) {
                if (response.payloadLength() > 0) {
                    if (log15.isLoggable(Level.CONFIG))
                        log15.config("Response " + response);
                }
                return true;
            }
        } catch (IOException ex) {
            handleIOException(ex);
        }
        return false;
    }

    /**
     * Master protocols count as supported only when MOTOROLA is in the configured set; others are
     * checked against the set directly.
     */
    private boolean isSupported(Protocol protocol) {
        return protocol.isMaster() ? protocolSupport.contains(DecoderProtocol.MOTOROLA)
            : protocolSupport.supports(protocol);
    }

    /**
     * Used as the power bit for a booster output: true only when the status has a code and is on.
     */
    private boolean supportsFunctions(BoosterStatus status) {
        return status.hasCode() && status.isOn();
    }

    private boolean setBoosterOn(
            int address, boolean powerLeft, boolean powerRight) {
        return requester.trySendCommand(Command.BOOSTER_ON, address,
            toBit(powerLeft), toBit(powerRight));
    }

    private void stopTimer() {
        timer.shutdown(50);
        log15.fine("Timer canceled");
    }

    /**
     * Logs only when the command was accepted; a rejected write leaves no log entry.
     */
    private void setWatchdog(boolean showVoltage) {
        if (requester.trySendCommand(Command.SET_WATCHDOG, toBit(showVoltage))) {
            if (showVoltage) {
                log15.fine("Poll for watchdog");
            } else {
                log15.config("Stop watchdog");
            }
        }
    }

    /**
     * Clears each rail-speed display by sending NaN with an empty unit, which onValue turns into
     * an indexed label, then deactivates all modules through address 255.
     */
    private void resetRailSpeeds() {
        for (var devEntry : railSpeeds) {
            onValue(devEntry.getAddress(), Float.NaN, "");
        }
        setActiveRailSpeed(255, false);
    }

    /**
     * Block addresses without any block are ignored, so status bytes for unused outputs are
     * dropped.
     */
    private void updateChannel(int address, int value) {
        var blocks = getBlocks(address);
        if (blocks.isEmpty()) return;
        var status = BoosterStatus.fromCode(value);
        blocks.forEach((b) -> setNodeState(b, status));
    }

    private void handleDiagnostics(final Packet packet) {
        // payload offset: getByte already skips the 3-byte header
        int index = 0;
        // One count byte precedes records of five bytes each: module, voltage, current A, current
        // B and temperature.
        final int count = packet.getByte(index++);
        // Rejects the packet if the declared records would run past the payload, e.g. a count of 3
        // needs at least 16 bytes.
        if ((count * 5) + index > packet.payloadLength()) {
            log15.warning("Illegal record count in current " + count);
            return;
        }
        final DeviceInfo[] infos = new DeviceInfo[count];
        for (int k = 0; k < count; k++) {
            int address = packet.getByte(index++);
            int rmsVoltage = packet.getByte(index++);
            int current1 = packet.getByte(index++);
            int current2 = packet.getByte(index++);
            final int temp = packet.getByte(index++);

            // The voltage byte is scaled linearly; a raw 96 gives 1.791667 plus 10.0, about 11.79.
            final float rmsVoltF = toSpeedKmh(rmsVoltage);
            // Current bytes are scaled by the same factor for both outputs; a raw 102 gives about
            // 1.0.
            final float current1F = toCurrent(current1);
            final float current2F = toCurrent(current2);
            final float temperature = asFloat(temp);
            infos[k] = DeviceInfo.createWith(addressCache.get(address),
                new ChannelValue(0, rmsVoltF),
                new ChannelValue(1, current1F),
                new ChannelValue(2, current2F),
                new ChannelValue(3, temperature));

            // Each module drives two block addresses: module m maps to 2(m-1)+1 and 2(m-1)+2, so
            // module 3 feeds blocks 5 and 6, each with its own current.
            address = (address - 1) << 1;
            broadcastSpeed(address + 1, rmsVoltF, current1F, temperature);
            broadcastSpeed(address + 2, rmsVoltF, current2F, temperature);
        }
        // All records are published together as one unnamed group after the loop.
        sendGameEvent(DeviceGroup.createUnnamed(infos));
    }

    /**
     * One count byte precedes three-byte records of module id, left status and right status.
     */
    private void handleStatus(final Packet packet) {
        // payload offset: getByte already skips the 3-byte header
        int index = 0;
        final int count = packet.getByte(index++);
        if ((count * 3) + index > packet.payloadLength()) {
            log15.warning("Illegal record count " + count + " in status ");
            return;
        }
        for (int k = 0; k < count; k++) {
            int moduleId  = packet.getByte(index++);
            int statusLeft = packet.getByte(index++);
            int statusRight = packet.getByte(index++);

            // Same pairing as in diagnostics: module 3 updates block addresses 5 and 6.
            moduleId = (moduleId - 1) << 1;
            updateChannel(moduleId + 1, statusLeft);
            updateChannel(moduleId + 2, statusRight);
        }
    }

    private void schedulePolling() {
        // The update task is scheduled only for a positive interval.
        if (pollIntervalMillis > 0)
            timer.schedule(pollIntervalMillis, new UpdateTask(this));
    }

    private void handleBoosterEvent(final Packet packet) {
        final int size = packet.payloadLength();
        // A packet with no payload is logged; one with fewer than three bytes is dropped silently
        // after the module id is read.
        if (size < 1) {
            log15.warning("Not enough data in Booster event " + size);
            return;
        }
        int moduleId = packet.getByte(0);
        if (size < 3) return;
        // Module 255 with equal left and right bytes applies one status to every block; otherwise
        // the event counts only for a known module.
        if (moduleId == 255 && packet.getByte(1) == packet.getByte(2)) {
            broadcastTrainSpeed(packet.getByte(1));
        } else if (!ensureDevice(moduleId)) {
            moduleId = (moduleId - 1) << 1;
            updateChannel(moduleId + 1, packet.getByte(1));
            updateChannel(moduleId + 2, packet.getByte(2));
        }
    }

    /**
     * Address 255 is passed by the reset and refresh paths to reach all rail-speed modules at
     * once.
     */
    public final boolean setActiveRailSpeed(int address, boolean showSpeedDetection) {
        return requester.trySendCommand(Command.SET_ACTIVE_RAILSPEED,
            address, toBit(showSpeedDetection));
    }

    private void handleRailSpeedEvent(final Packet packet) {
        final int size = packet.payloadLength();
        // Needs at least eight bytes: address, type, a two-byte value at offset 2, and the enter
        // and exit flags at offsets 4 and 5.
        if (size < 8) {
            log15.warning("Not enough data in RailSpeed event " + size);
            return;
        }
        final int address = packet.getByte(0);
        // Unknown modules trigger a module reload and the event is dropped.
        if (ensureDevice(address)) return;

        final int type = packet.getByte(1);
        final int value = packet.getWord(2);
        final boolean enterSensor = packet.getByte(4) != 0;
        final boolean exitSensor = packet.getByte(5) != 0;

        // A zero value carries no measurement, but the sensor flags are still handled.
        if (value > 0) {
            // Type 1 is a speed: the value times 3.6 / 1000, times the layout scale factor, so
            // 1000 with factor 1 gives 3.6 km/h. Type 2 is a length: the value divided by 10, so
            // 1234 gives 123.4, shown later in cm.
            if (type == 1) {
                var dist = getBlockList().getScale();
                // Speed in km/h
                railSpeedLengths.updateSpeed(address, dist.getFactor() *
                     (value * 3.6F / 1000.0F));
            } else if (type == 2) {
                // Distance in mm
                railSpeedLengths.updateLength(address, value / 10.0F);
            }
        }
        // An enter event with no pending measurement notifies the listener that the module's entry
        // is removed; the enter flag takes precedence over the exit flag.
        if (enterSensor) {
            if (railSpeedLengths.get(address) == null) {
                var devEntry = railSpeeds.get(address);
                if (devEntry != null) notifier.onRemoved(devEntry);
            }
        } else if (exitSensor) {
            // The exit event consumes the pending measurement, so each measurement is reported at
            // most once.
            var measure = railSpeedLengths.remove(address);
            // Check, if a previous event occurred
            if (measure != null) {
                var devEntry = railSpeeds.get(address);
                // The display name falls back from the module name to its kind label, and to
                // "RailSpeed" when the module is not in the list.
                String deviceName = "RailSpeed";
                if (devEntry != null) {
                    deviceName = devEntry.getName();
                    if (deviceName.isEmpty())
                        deviceName = devEntry.getKind().getLabel();
                    notifier.onTypeChanged(devEntry, measure);
                }
                // The length is included in the status text only when it is positive; the status
                // is created with 10 as its second argument.
                dispatchEvent(Status.of(
                    measure.getLength() > 0.F ? String.format(
                    "%s (%d), Speed=%.1f km/h, Length=%.1f cm", deviceName,
                        measure.getAddress(), measure.getSpeed(),measure.getLength())
                        : String.format("%s (%d), Speed=%.1f km/h", deviceName,
                        measure.getAddress(), measure.getSpeed()),
                        10));
                if (log15.isLoggable(Level.CONFIG)) {
                    log15.config(deviceName + " " + measure);
                }
            }
        }
    }

    private void scheduleChannelCheck() {
        // The start task runs once after one second, giving the unit time after module loading
        // before the first check.
        timer.schedule(1000, new StartTask(this));
    }

    private void loadModules() throws IOException {
        // The reply holds a count byte followed by one code byte per module index; a code of zero
        // means the slot is empty.
        final Packet response = requester.sendCommand(Command.GET_MODULES);
        final int devCount;
        if (response == null) {
            log15.config("Cannot find devices");
            return;
        }
        devCount = response.getByte(0);
        // The payload must hold the count byte plus one byte per module, e.g. five modules need
        // six bytes.
        if (response.payloadLength() < (devCount + 1)) {
            log15.warning("Illegal device count  " + devCount);
            return;
        }

        final var devices = DequeList.<ModuleDescriptor>empty();
        final var speedModules = DequeList.<DeviceEntry>empty();
        for (int k = 0; k < devCount; k++) {
            int code = response.getByte(k + 1);
            if (code > 0) {
                final ElementId id = addressCache.get(k);
                // Only the low four bits of the code select the module type.
                final BoosterType type = BoosterType.fromValue(code & 0x0F);
                String name = getModuleName(k);
                devices.add(createDeviceEntry(id, type, name));
                // Speed modules are listed with an empty name when none is known; TRAINSPEED keeps
                // its own type and any other speed type is treated as RAILSPEED.
                if (type.isSpeed()) {
                    if (name == null) {
                        name = "";
                    }
                    SpeedType speedType;
                    switch (type) {
                    case TRAINSPEED: speedType = SpeedType.TRAINSPEED; break;
                    default:         speedType = SpeedType.RAILSPEED;  break;
                    }
                    speedModules.add(new DeviceEntry(speedType, k, name));
                }
            }
        }

        // railSpeeds is replaced before it is published and before refreshRailSpeeds reads it, so
        // both see the new module list.
        sendMeasurement(this.railSpeeds = DeviceList.copyOf(speedModules));

        String version;
        StringBuilder buf = new StringBuilder();
        final Version info = getInfo();
        // Without version info the version text is just the module count; with it, e.g.
        // "LoDi-Rektor v2.1, #4".
        if (info != null) {
            buf.append("LoDi-Rektor v");
            info.appendTo(buf, "");
            buf.append(", #");
        }
        buf.append(devices.size());
        version = buf.toString();

        sendDeviceData(ModuleGroup.createFrom(version, devices));
        refreshRailSpeeds();
    }

    /**
     * Configures each rail-speed module for speed detection without length detection using the
     * current layout scale, shows its name, and then activates all modules through address 255.
     */
    private void refreshRailSpeeds() {
        var pref = getBlockList().getScale();
        for (var moduleId : railSpeeds) {
            int address = moduleId.getAddress();
            setSpeedConfig(address, pref, true, false);
            onValue(address, Float.NaN, moduleId.getName());
        }
        setActiveRailSpeed(255, true);
    }

    private void initProtocols() throws IOException {
        // With a generator the protocol values go into the generator configuration command;
        // otherwise the unit's own protocols are initialized. closeProtocols mirrors this choice.
        if (generator != null) {
            requester.sendCommand(Command.SET_CONFIG_GENERATOR, protocolSupport.getValues());
        } else {
            requester.sendCommand(Command.INIT_PROTOCOLS, protocolSupport.getValues());
        }
    }

    private void closeProtocols() throws IOException {
        if (generator != null) {
            requester.sendCommand(Command.SET_CONFIG_GENERATOR);
        } else {
            requester.sendCommand(Command.CLOSE_PROTOCOLS);
        }
    }

    private boolean initGenerator() {
        // A generator is created in initLocomotives whenever this returns false, that is when no
        // version info exists or isAtLeast(2, 0) is false.
        return getInfo() != null && getInfo().isAtLeast(2, 0);
    }

    private int toBit(boolean value) {
        return value ? 1 : 0;
    }

    private float toCurrent(int value) {
        return value * 0.009803922F;
    }

    private int toProtocolAddress(int address) {
        // DCC accessory addresses are shifted by the configured offset mode: 10 becomes 13 with
        // the offset and 9 without it.
        return config.isAccessoryOffset() ? address + 3 : address - 1;
    }

    /**
     * Encodes a short or a long address.
     */
    private int encodeAddress(int address) {
        // Addresses below the configured long-address threshold keep their low seven bits; others
        // get the two top bits set, so 1000 becomes 0xC3E8 and is sent as 0xE8 and 0xC3.
        return address < config.getLongAddress() ? (address & 0x7F) : (address | 0xC000);
    }

    private int decodeAddress(int address) {
        // Without the accessory offset the address is made zero-based; with it the address passes
        // through unchanged.
        return config.isAccessoryOffset() ? address : address - 1;
    }

    private float asFloat(int value) {
        return (float) value;
    }

    private float toSpeedKmh(int value) {
        return 1.791667F + (value * 0.104166664F);
    }

    private boolean canRelease(int address) {
        // Gives the power bit for the partner output of a booster: true when no block uses that
        // address, otherwise taken from the first block's status.
        var blocks = getBlocks(address);
        return blocks.isEmpty() ? true : supportsFunctions(blocks.getFirst().getStatus());
    }

    /**
     * Applies the booster status to all blocks.
     */
    private void broadcastTrainSpeed(int value) {
        // Unlike updateChannel, this applies the status to all blocks, not those of one address.
        var blocks = getBlocks();
        if (blocks.isEmpty()) return;
        var status = BoosterStatus.fromCode(value);
        blocks.forEach((b) -> setNodeState(b, status));
    }

    /**
     * Returns true and reloads the modules, if the module is unknown.
     */
    private boolean ensureDevice(int value) {
        // Ids of zero or below, and ids whose module is not found, reload the module list; a
        // failed reload goes to handleIOException and still returns true.
        if (value <= 0 || findModule(addressCache.get(value)) == null) {
            try {
                refreshModules();
            } catch (IOException e) {
                handleIOException(e);
            }
            return true;
        }
        return false;
    }

    @Override
    public void flush() {
        // Turns all boosters on with both outputs; the GO state is dispatched and the generator
        // enabled only when the unit accepted the command.
        if (setBoosterOn(255, true, true)) {
            dispatch(PowerState.GO);
            if (generator != null) generator.setEnabled(true);
        }
    }

    @Override
    protected void initializeDevices() {
        // Runs when the interface is closed or aborted. The generator, if there is one, is closed
        // first; the requester is closed last.
        if (generator != null) {
            generator.close();
        }
        // Registers the event adapter again before the base class runs its own device
        // initialization.
        if (watchdogChecker != null) watchdogChecker.register();
        super.initializeDevices();
    }

    @Override
    protected void initLocomotives() throws IOException {
        super.initLocomotives();
        // Without vehicles or accessories the protocols are closed instead of being set up, and no
        // generator is created.
        if (!hasVehicles() && !hasAccessories()) {
            closeProtocols();
        } else {
            // The generator type follows the configured protocols: Motorola and DCC together use a
            // dispatcher, Motorola alone its own driver, and anything else the DCC sender.
            if (!initGenerator()) {
                if (protocolSupport.contains(DecoderProtocol.MOTOROLA)) {
                    if (protocolSupport.contains(DecoderProtocol.DCC)) {
                        generator = new ProtocolDispatcher(new MessageFilter(this),
                            protocolSupport, config, getSession());
                    } else {
                        generator = new MotorolaDriver(new IndicationFilter(this), getSession());
                    }
                } else {
                    generator = new DccSender(new StatusFilter(this), config, getSession());
                }
                generator.flushQueue();
            }
            // Runs after the generator choice because initProtocols sends a different command
            // depending on whether a generator exists.
            initProtocols();
        }
        // The remaining steps run in both cases: modules are loaded before the channel check and
        // polling timers are started.
        if (watchdogChecker != null) watchdogChecker.unregister();
        loadModules();
        scheduleChannelCheck();
        schedulePolling();
    }

    @Override
    protected void initFeedbacks() {
        // Nothing to do.
    }

    @Override
    protected void clearQueue() {
        // The timer is stopped first so no scheduled task runs while the measurement list is
        // cleared and the base queue is emptied.
        stopTimer();
        sendMeasurement(DeviceList.EMPTY);
        super.clearQueue();
    }

    void checkChannels() {
        try {
            if (false) throw new IOException();
            var driver = requester;
            // Requests diagnostics for all modules through address 255 and decodes the reply like
            // an incoming diagnostics event.
            var response = driver.sendCommand(Command.BOOSTER_DIAGNOSTICS, 255);
            if (response != null) {
                handleDiagnostics(response);
            }
        } catch (EOFException ex) {
            handleIOException(ex);
        } catch (IOException ex) {
            log15.warning("Channels could not be checked:" + ex);
            handleIOException(ex);
        } catch (Exception ex) {
            log15.severe("Unexpected exception in channel timer task:" + ex);
        }
    }

    public void refreshModules() throws IOException {
        loadModules();
    }

    @Override
    protected Outcome writeAccessory(ProtocolDevicePair pair, boolean state) {
        var protocol = pair.getProtocol();
        // Protocols outside the configured set fail at once with FAILED.
        if (protocolSupport.supports(protocol)) {
            Address2 addr = pair.getDevice();
            if (generator != null) {
                // A generator that refuses the queue entry leads to FAILED.
                if (generator.queueAccessoryState(protocol, addr, state)) {
                    return Outcome.SUCCEEDED;
                }
            } else {
                // Korrektur der Adresse
                int adr = addr.getNumber();
                int deviceType = ProtocolUtil.moduleTypeCode(protocol);
                // DCC uses the offset-aware conversion; other protocols just make the address
                // zero-based before it is split into low and high bytes.
                int portAddress = protocol.isDcc() ? toProtocolAddress(adr) : adr - 1;
                int lowerPortAddress = portAddress & 0xFF;
                int upperPortAddress = portAddress >> 8;
                AccessoryState3 direction = addr.getDirection();
                // Inverted direction for DCC
                if (protocol.isDcc() && config.isInvertAccessoryOutput()) {
                    direction = direction.opposite();
                }
                // Green state
                int portSetting = 128;
                if (direction.isGreen()) {
                    portSetting++;
                }
                // Set port signal
                if (state) {
                    portSetting = portSetting | 8;
                }
                if (requester.trySendCommand(Command.SET_STATE, deviceType,
                        lowerPortAddress, upperPortAddress, portSetting)) {
                    return Outcome.SUCCEEDED;
                }
            }
        }
        return Outcome.FAILED;
    }

    @Override
    protected ProtocolDevicePair createAccessoryState(Address2 addr, int altIndex, Controller ctrl) {
        var protocol = getProtocolFor(ctrl);
        return new ProtocolDevicePair(protocol, addr);
    }

    @Override
    protected void sendGameEvent(Packet event) {
        // Unknown commands are only logged at fine level, so new event types are ignored rather
        // than failing.
        switch (event.getCommand()) {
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
            log15.fine("Unknow event: " + event);
        }
    }

    /**
     * Release the linked addresses.
     */
    @Override
    public void sendMessage(Locomotive loco) {
        var decoder = loco.getController();
        // Unsupported protocols are ignored without any command.
        if (isSupported(decoder.getProtocol())) {
            if (generator != null) {
                generator.transmit(loco);
            } else {
                int commandType = ProtocolUtil.commandCode(decoder);
                var assignment = loco.getAssignment();
                // Walks the whole address chain and sends one release per linked address; DCC
                // addresses are encoded for short or long form first.
                while (assignment != null) {
                    int address = assignment.getValue();
                    if (decoder.getProtocol().isDcc())
                        address = encodeAddress(address);
                    int lowerAddress = address & 0xFF;
                    int upperAddress = address >> 8;
                    requester.sendCommand(Command.RELEASE, commandType, lowerAddress, upperAddress);
                    assignment = assignment.getNext();
                }
            }
        }
    }

    @Override
    public void sendRequest(Locomotive loco, TrackPosition pos, ConfigurationCommand cfgcmd) throws IOException {
        Protocol protocol = loco.getController().getProtocol();
        if (isSupported(protocol)) {
            // The first position goes to service-mode handling with the raw value; a main-track
            // request uses only the first address of the chain.
            if (pos.isFirst()) {
                handleService(pos.getType(), cfgcmd.getUnsignedValue());
            } else if (pos.isMain()) {
                // Only the first address is in use
                Address assignment = loco.getAssignment();
                if (assignment != null) {
                    int address = assignment.getValue();
                    int slot = pos.getIndex();
                    if (generator != null) {
                        generator.queueSlot(protocol, address, slot, cfgcmd);
                    } else {
                        int deviceType = ProtocolUtil.protocolKindCode(protocol);
                        if (protocol.isDcc())
                            address = encodeAddress(address);
                        int lowerAddress = address & 0xFF;
                        int upperAddress = address >> 8;
                        // The slot is made zero-based, then its bits 8 to 11 go into the upper
                        // nibble of the operation byte and its low byte is sent separately: slot
                        // 1025 becomes 1024, giving 0x40 in the operation byte and 0 as the slot
                        // byte.
                        --slot;
                        int operationType = cfgcmd.getAction().getValue() |
                            ((slot >> 4) & 0xF0);
                        requester.sendCommand(Command.CV_VEHICLE,
                            deviceType, lowerAddress, upperAddress,
                            operationType, slot & 0xFF, cfgcmd.getUnsignedValue());
                    }
                }
            }
        }
    }

    /**
     * Same address handling as sendMessage, but for one address, and sent through the sendCommand
     * helper so failures are reported through handleIOException.
     */
    final void releaseSlot(Protocol protocol, int any) {
        if (generator != null) {
            generator.transmitSlot(protocol, any);
        } else {
            int deviceType = ProtocolUtil.protocolKindCode(protocol);
            int address = any;
            if (protocol.isDcc())
                address = encodeAddress(address);
            int lowerAddress = address & 0xFF;
            int upperAddress = address >> 8;
            sendCommand(Command.RELEASE, deviceType, lowerAddress, upperAddress);
        }
    }

    @Override
    public void sendPacketRequest(Controller ctrl, TrackPosition pos, ConfigurationCommand cfgcmd) throws IOException {
        var protocol = getProtocolFor(ctrl);
        // Only supported DCC protocols are handled; any other request returns without sending.
        if (protocol.isDcc() && protocolSupport.supports(protocol)) {
            if (pos.isFirst()) {
                handleService(pos.getType(), cfgcmd.getUnsignedValue());
            } else if (pos.isMain()) {
                // Only the first address is in use
                AddressChain assignment = ctrl.getAddressChain();
                if (assignment != null) {
                    int chainId = assignment.getNumber();
                    int slot = pos.getIndex();
                    if (generator != null) {
                        generator.queueBlock(ctrl, protocol, chainId, slot, cfgcmd);
                    } else {
                        int deviceType = ProtocolUtil.moduleTypeCode(protocol);
                        --slot;
                        int operationType = cfgcmd.getAction().getValue() | 
                            ((slot >> 4) & 0xF0);
                        int address;
                        // Pulsed devices use the offset-aware conversion and set bit 7 of the
                        // operation byte; others use decodeAddress.
                        if (ctrl.getDeviceType().isPulsed()) {
                            address = toProtocolAddress(chainId);
                            operationType |= 0x80;
                        } else {
                            address = decodeAddress(chainId);
                        }
                        int lowerAddress = address & 0xFF;
                        int upperAddress = address >> 8;
                        requester.sendCommand(
                            Command.CV_ACCESSORY, deviceType, lowerAddress,
                            upperAddress, operationType, slot & 0xFF,
                            cfgcmd.getUnsignedValue());
                    }
                }
            }
        }
    }

    /**
     * Toggle the status of the Booster.
     */
    @Override
    public void sendConfiguration(Block2 block, BoosterStatus status) {
        Address assignment = block.getAssignment();
        // Blocks without an address only change their local state, since no booster command can be
        // addressed.
        if (assignment == null) {
            setNodeState(block, status);
            return;
        }
        // Block addresses pair up per booster: address 5 gives booster 3 as the left output,
        // address 6 booster 3 as the right output.
        int address = assignment.getValue() - 1;
        // BoosterId starts with 1
        int boosterId = (address >> 1) + 1;
        // Compute left or right control bit.
        boolean leftPower, rightPower;
        // Odd addresses are left outputs: the new status sets the left bit and the right bit keeps
        // the partner block's power, which is the next address; even addresses do the reverse
        // using the previous address.
        if ((assignment.getValue() & 1) != 0) {
            leftPower = supportsFunctions(status);
            rightPower = canRelease(address + 2);
        } else {
            leftPower = canRelease(address);
            rightPower = supportsFunctions(status);
        }

        // The block state changes only when the booster accepted the command, so the display does
        // not drift from the hardware.
        if (setBoosterOn(boosterId, leftPower, rightPower)) {
            setNodeState(block, status);
        }
    }

    @Override
    public final boolean onValue(int sensorId, float value, String unit) {
        // Text is limited to 16 characters
        String display = (Float.isNaN(value))
            ? Labels.formatIndexed(sensorId, unit)
            : Labels.formatArrowed(Math.round(value), unit);
        if (display.length() > 16)
            display = display.substring(0, 16);
        // Returns true when sendText returned a response.
        return requester.sendText(Command.SET_TEXT_RAILSPEED, display, sensorId, 0) != null;
    }

    @Override
    public final boolean onFlag(int sensorId, boolean metric) {
        // Speed detection is enabled when metric is false; length detection is turned off.
        return setSpeedConfig(sensorId, getBlockList().getScale(), !metric, false);
    }

    final boolean sendFrame(Frame frame) {
        Packet response;
        // Tries up to three times: a missing or empty reply fails, a positive first byte succeeds,
        // and a third byte other than 1 is an error. A third byte of 1, or a reply shorter than
        // three bytes, waits 20 ms and retries.
        for (int countdown = 3; countdown > 0; --countdown) {
            response = requester.send(frame);
            if (response == null) return false;
            final int size = response.payloadLength();
            if (size == 0) {
                if (log15.isLoggable(Level.WARNING)) {
                    log15.warning("Message not added: " + frame);
                }
                return false;
            }
            int returnCode = size > 0 ? response.getByte(0) : 0;
            if (returnCode > 0) return true;
            returnCode = size > 2 ? response.getByte(2) : 1;
            if (returnCode != 1) {
                if (log15.isLoggable(Level.WARNING)) {
                    log15.warning("Error (" + returnCode + ") in message: " + frame);
                }
                return false;
            }
            if (log15.isLoggable(Level.CONFIG))
                log15.config("Taking a nap, because sending too fast");
            Sleeper.sleepMillis(20L);
            int count = size > 1 ? response.getByte(1) : 0;
            if (count > 0) {
                if (log15.isLoggable(Level.CONFIG))
                    log15.config(count + " messages sent, so sending to slow");
            }
        }
        return false;
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo info, int speedStep) {
        var decoder = info.getDecoder();
        if (isSupported(decoder.getProtocol())) {
            // The generator result is not checked here, so true is returned once the block has
            // been handed over.
            if (generator != null) {
                generator.sendBlock(info, speedStep);
                return true;
            } else {
                int address = info.getIndex();
                int deviceType = ProtocolUtil.commandCode(decoder);
                if (decoder.getProtocol().isDcc())
                    address = encodeAddress(address);
                int lowerAddress = address & 0xFF;
                int upperAddress = address >> 8;
                // Bit 7 of the flags marks reverse and bit 6 stop; both can be set together.
                int flags = info.isReverse() ? 0x80 : 0;
                if (info.isStop()) flags |= 0x40;
                return requester.trySendCommand(Command.SET_SPEED,
                    deviceType, lowerAddress, upperAddress, flags, speedStep);
            }
        }
        return false;
    }

    /**
     * Sends the changed function states.
     */
    @Override
    protected boolean setFunctionGroup(
            Locomotive loco, int index, BitVector simState, int mask) {
        final ProtocolAddress decoder = loco.getController();
        Protocol protocol = decoder.getProtocol();
        if (isSupported(protocol)) {
            if (generator != null) {
                generator.transmitWithOptions(loco, index, simState, mask);
                return true;
            }
            // Each function group is compared with the currently stored profile and sent only when
            // it differs; mask serves as the first bit index.
            int deviceType = ProtocolUtil.commandCode(decoder);
            // Actual configured functions
            final BitVector current = loco.getSpeedProfile();
            final var skipMode = decoder.getSkipMode();
            int address = !protocol.isDcc() ? index : encodeAddress(index);
            int lowerAddress = address & 0xFF;
            int upperAddress = address >> 8;
            if (protocol.isDcc()) {
                int group0;
                address = 0x10;
                int offset;
                // In the normal layout the five lowest bits form group 0, with bit 0 moved to bit
                // 4: bits 0 and 1 set (3) become 0x11.
                if (mask == 0 || skipMode.isNormal()) {
                    // Send group 0 only if actual value is changed
                    group0 = (int) simState.getBits(mask, 5);
                    if (group0 != (int) current.getBits(mask, 5)) {
                        // Move the lowest bit to bit 4
                        offset = (group0 >>> 1) | (((group0 & 1) != 0) ? address : 0);
                        requester.sendCommand(Command.SET_FUNCTION, deviceType,
                            lowerAddress, upperAddress, 129, offset & 0x1F);
                    }
                    offset = 5;
                } else {
                    // Other skip modes send group 0 unchanged with five bits for first-last and
                    // four bits otherwise, and the following groups start right after it.
                    final int groupLength = skipMode.isFirstLast() ? 5 : 4;
                    group0 = (int) simState.getBits(mask, groupLength);
                    if (group0 != (int) current.getBits(mask, groupLength)) {
                        requester.sendCommand(Command.SET_FUNCTION, deviceType,
                            lowerAddress, upperAddress, 129, group0);
                    }
                    offset = groupLength;
                }
                // Two four-bit groups and two eight-bit groups follow in order under function
                // codes 130 to 133; offset advances by each group's width.
                int group1 = (int) simState.getBits(mask + offset, 4);
                if (group1 != (int) current.getBits(mask + offset, 4)) {
                    requester.sendCommand(Command.SET_FUNCTION, deviceType, lowerAddress, upperAddress, 130, group1);
                }
                offset += 4;
                group1 = (int) simState.getBits(mask + offset, 4);
                if (group1 != (int) current.getBits(mask + offset, 4)) {
                    requester.sendCommand(Command.SET_FUNCTION, deviceType, lowerAddress, upperAddress, 131, group1);
                }
                offset += 4;
                group1 = (int) simState.getBits(mask + offset, 8);
                if (group1 != (int) current.getBits(mask + offset, 8)) {
                    requester.sendCommand(Command.SET_FUNCTION, deviceType, lowerAddress, upperAddress, 132, group1);
                }
                offset += 8;
                group1 = (int) simState.getBits(mask + offset, 8);
                if (group1 != (int) current.getBits(mask + offset, 8)) {
                    requester.sendCommand(Command.SET_FUNCTION, deviceType, lowerAddress, upperAddress, 133, group1);
                }
                // Bits past the last group up to the locomotive's last function index are sent one
                // by one: the low seven bits of the index plus the state in bit 7, then the high
                // part, so function 30 on gives 0x9E and 0.
                int msgNumber = mask + offset + 8;
                int bitLength = loco.getFunctions().lastIndex();
                for (int k = msgNumber; k <= bitLength; k++) {
                    boolean bit = simState.getBit(k);
                    if (current.getBit(k) != bit) {
                        int firstByte = k & 0x7F;
                        if (bit) {
                            firstByte |= 0x80;
                        }
                        requester.sendCommand(Command.SET_BINARY,
                            deviceType, lowerAddress, upperAddress,
                            firstByte, k >>> 7);
                    }
                }
            } else {
                // Non-DCC decoders in a skip mode send four bits as functions 1 to 4, then for
                // first-last the next bit as function 0; otherwise five bits go out as functions 0
                // to 4.
                if (mask != 0 && !skipMode.isNormal()) {
                    for (int k = 1; k < 5; k++) {
                        int channelStatus = simState.getBit(mask) ? 1 : 0;
                        if (channelStatus != (current.getBit(mask) ? 1 : 0)) {
                            requester.sendCommand(Command.SET_FUNCTION,
                                deviceType, lowerAddress, upperAddress, k,
                                channelStatus);
                        }
                        ++mask;
                    }
                    address = 0;
                    if (skipMode.isFirstLast()) {
                        int channelStatus = simState.getBit(mask) ? 1 : 0;
                        if (channelStatus != (current.getBit(mask) ? 1 : 0)) {
                            requester.sendCommand(Command.SET_FUNCTION,
                                deviceType, lowerAddress, upperAddress,
                                address, channelStatus);
                        }
                    }
                } else {
                    for (int k = 0; k < 5; k++) {
                        int channelStatus = simState.getBit(mask) ? 1 : 0;
                        if (channelStatus != (current.getBit(mask) ? 1 : 0)) {
                            requester.sendCommand(Command.SET_FUNCTION,
                                deviceType, lowerAddress, upperAddress, k,
                                channelStatus);
                        }
                        ++mask;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean setAccessoryBits(Controller ctrl, int accAddress, int bits) {
        var protocol = getProtocolFor(ctrl);
        // Only supported DCC protocols are accepted; the bits are sent unchanged with the decoded
        // address split into low and high bytes.
        if (protocol.isDcc() && protocolSupport.supports(protocol)) {
            if (generator != null) {
                return generator.queueAccessory(protocol, accAddress, bits);
            } else {
                int deviceType = ProtocolUtil.moduleTypeCode(protocol);
                int address = decodeAddress(accAddress);
                return requester.trySendCommand(Command.SET_STATE,
                    deviceType, address & 0xFF, address >> 8, bits);
            }
        }
        return false;
    }

    void checkWatchdog() {
        try {
            if (false) throw new IOException();
            // Sends a watchdog request; a missing reply is only logged.
            Packet response = requester.sendCommand(Command.SET_WATCHDOG, 1);
            if (response == null)
                log15.warning("Could not write watchdog");
        } catch (EOFException ex) {
            stopTimer();
            handleIOException(ex);
        } catch (IOException ex) {
            stopTimer();
            log15.warning("Watch dog could not be checked:" + ex);
            handleIOException(ex);
        } catch (Exception ex) {
            log15.severe("Unexpected exception in watch dog task:" + ex);
        }
    }

    /**
     * Stops the watchdog, resets the rail speed displays and closes the
     * protocols.
     */
    @Override
    public void close() throws IOException {
        // The watchdog is stopped and the displays reset before the protocols are closed, and the
        // base class closes last.
        setWatchdog(false);
        resetRailSpeeds();

        if (hasVehicles() || hasAccessories())
            closeProtocols();
        super.close();
    }

    @Override
    public void stop() {
        // The generator is disabled before the boosters are switched off, and STOP is dispatched
        // only when the unit accepted the command.
        if (generator != null) {
            generator.setEnabled(false);
        }
        if (setBoosterOn(255, false, false)) {
            dispatch(PowerState.STOP);
        }
    }
}
