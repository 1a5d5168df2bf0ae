/*
 * Drives a command station over an RMX message link. It keeps the station's locomotive database in
 * step with the local locomotives and wagons, maps station replies onto speed, function, power,
 * bus and programming state, and sends accessory and CV programming requests. All traffic goes
 * through one EventRelay, which hands received messages back to dispatch, the single router for
 * incoming events. Multiplex channels learned from replies are cached in a 128-slot list; speed
 * and function updates use it to turn a channel id into an address. Listeners attached in
 * afterStart schedule a ReadTask for each new vehicle, and clearQueue detaches them again.
 */
package app.command.session;

import app.control.Outcome;
import app.control.PowerState;
import app.control.StreamPair;
import app.control.accessory.AccessoryController;
import app.control.accessory.AccessoryRequest;
import app.control.accessory.DccConfig;
import app.control.accessory.SelectrixBus;
import dcc.packet.DccPacket;
import app.station.listeners.LaneListener;
import app.station.listeners.SessionWatcher;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.Locomotive2;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.LocomotiveType;
import app.railway.control.TrackPosition;
import app.railway.control.Wagon;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import train.net.protocol.SelectrixAddress;
import app.util.ImmutableSet;
import app.util.Sets;
import app.util.Sleeper;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply initState, which afterStart runs before any listener is attached.
 */
public abstract class LocSession extends AccessoryController {

    private static Logger logger = Logger.getLogger(LocSession.class.getName());
    /**
     * Channel cache filled by storeChannel from MULTIPLEX_CHANNEL messages; it is read by the
     * speed and function handlers when addresses are not extended.
     */
    private final MultiplexChannelList channels;
    // configuration
    private final boolean extendedAddressing;
    private final boolean loadDatabaseOnStart;
    /**
     * Sent as the mode byte of the LOC_DATABASE read in loadLocDatabase.
     */
    private final int databaseBus;
    /**
     * Exclusive upper bound for the DCC addresses that checkProtocol accepts as carrying a vehicle
     * number.
     */
    private final int maxDccAddress;
    /**
     * The one channel to the station; every send helper and the database read go through it.
     */
    private final RmxSession messenger;

    private final LaneListener locListener;
    private final SessionWatcher vehicleListener;

    public LocSession(StreamPair input, RmxProtocol protocol) {
        super(protocol, 9999, 896, 104, 112);
        // extendedAddressing decides whether speed and function events carry a two-byte address or
        // a one-byte channel id.
        extendedAddressing = protocol.isNetworkMode();
        loadDatabaseOnStart = protocol.getCurrentState(); // whether to obtain the database when starting
        databaseBus = protocol.getListener();
        maxDccAddress = protocol.getLongAddress();
        channels = new MultiplexChannelList(128);
        // clear runs only after every setting above has been copied into fields.
        protocol.clear();
        boolean printFrames = protocol.isNetworkMode();
        // Frame printing follows the same network-mode flag as extendedAddressing.
        messenger = new EventRelay(this, input, protocol, printFrames);
        locListener = new LocListener(this);
        vehicleListener = new VehicleListener(this);
    }

    /**
     * Writes to the station every owned locomotive, and every owned wagon with an assignment, that
     * the collected database events do not already hold. Calling parseVehicle on each event also
     * creates or updates local sections, so an entry unknown locally becomes a new locomotive
     * instead of being written. The linked set fixes the write order, and the first failed write
     * stops the loop, so later vehicles stay unwritten.
     */
    private void syncDatabase(List<RmxMessage> events) {
        Collection<? extends Locomotive> locs = getOwnLocs();
        Collection<Wagon> cars = getOwnWagons();
        Set<Locomotive> locations = Sets.newLinkedHashSet(locs.size());
        // all locomotives plus the wagons that have an address assigned
        locations.addAll(locs);
        for (Wagon car : cars) {
            if (car.getAssignment() != null) {
                locations.add(car);
            }
        }
        for (RmxMessage event : events) {
            Locomotive loc = parseVehicle(event);
            if (loc != null) {
                locations.remove(loc);
            }
        }
        if (locations.isEmpty()) {
            // database is in sync
            logger.config("All locs already in database");
            return;
        }
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Adding missing " + locations.size() + " locs to database");
        }
        for (Locomotive loc : locations) {
            if (!addVehicle(loc)) {
                logger.config("Not all missing vehicles could be added to the database");
                return;
            }
            Sleeper.sleepMillis(80L);
        }
    }

    /**
     * Writes a vehicle request to the server.
     *
     * @param address the vehicle address in database
     * @param hasAddress if the low bits of the address are written as vehicle number
     * @param type the mode code of the vehicle
     * @param name the vehicle name
     * @return {@code true} in case the vehicle was successfully written
     */
    private boolean writeLoc(int address, boolean hasAddress, int type, String name) {
        // Splits the address into high and low bytes. For address 300 this gives hi 1 and lo 44;
        // with hasAddress the number is 300 & 0x7f = 44, otherwise 0.
        int hi = (address >> 8) & 0xff;
        int lo = address & 0xff;
        int num = hasAddress ? (address & 0x7f) : 0;
        RmxMessage request = RmxMessage.withText(RmxMessageType.LOC_DATABASE, name, hi, lo, num, type);
        if (logger.isLoggable(Level.FINE)) {
            // An empty name with type 31 is the form writeDefaultLoc sends, and it is logged as a
            // removal.
            if (name.length() == 0 && type == 31) {
                logger.warning("Vehicle write with address " + address + " for removal");
            } else {
                logger.fine("Vehicle write with name '" + name + "', address=" + address + ", number=" + num + ", mode=" + type);
            }
        }
        long start = System.currentTimeMillis();
        RmxMessage response = messenger.sendAndWaitReply(request);
        int attempt = 1;
        // Only a NACK carrying the CONTROL error code is retried, up to five sends in all and 200
        // ms apart. Any other reply ends the loop.
        while (response != null && response.type() == RmxMessageType.NACK
                && RmxErrorCode.fromCode(response.byteAt(0)) == RmxErrorCode.CONTROL) {
            if (attempt >= 5) {
                if (name.length() == 0) {
                    logger.warning("Vehicle with address " + address + " could not be written after " + attempt + " tries.");
                } else {
                    logger.warning("Vehicle with name '" + name + "' could not be written after " + attempt + " tries.");
                }
                return false;
            }
            sleep(200);
            logger.fine("Retrying write loc request.");
            response = messenger.sendAndWaitReply(request);
            attempt++;
        }
        // No reply after the last send counts as a failed write.
        if (response == null) {
            if (logger.isLoggable(Level.FINE)) {
                if (name.length() == 0) {
                    logger.fine("Vehicle with address " + address + " could not be written");
                } else {
                    logger.fine("Vehicle with name '" + name + "' could not be written");
                }
            }
            return false;
        }
        if (logger.isLoggable(Level.FINE)) {
            long duration = System.currentTimeMillis() - start;
            if (name.length() == 0) {
                logger.fine("Vehicle " + address + " written after " + duration + " ms.");
            } else {
                logger.fine("Vehicle '" + name + "' written after " + duration + " ms.");
            }
        }
        // After a 600 ms pause the reply is routed through dispatch like an incoming event, so a
        // LOC_DATABASE reply is parsed into local sections.
        sleep(600);
        dispatch(response);
        return true;
    }

    /**
     * Decides whether the low bits of the address go out as vehicle number. For Selectrix this is
     * true unless the address is a SelectrixAddress with isAd set. For DCC it is true only below
     * maxDccAddress, and for any other protocol it is false.
     */
    private boolean checkProtocol(int address, ProtocolAddress request) {
        switch (request.getProtocol()) {
            case SELECTRIX:
                if (request instanceof SelectrixAddress) {
                    SelectrixAddress ad = (SelectrixAddress) request;
                    return !ad.isAd();
                }
                return true;
            case DCC:
                if (address < maxDccAddress) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void loadLocDatabase() {
        logger.config("Retrieving loc database");
        // Collects the LOC_DATABASE entries the station returns for the configured bus, then
        // reconciles them with local vehicles after a 160 ms pause.
        List<RmxMessage> events = readLocList(databaseBus);
        Sleeper.sleepMillis(160L);
        logger.config("Processing loc database");
        syncDatabase(events);
    }

    private void handleControl(RmxMessage event) {
        // The data must hold a sub-code and one argument. Sub-code 2 carries the server version in
        // the second byte; other sub-codes are ignored.
        if (event.dataLength() < 2) {
            logger.warning("Unknown control message");
            return;
        }
        switch (event.byteAt(0)) {
            case 2:
                int version = event.byteAt(1);
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Server version " + version);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Data layout: channel id in byte 0, CV number as an int from byte 1, mode flags in byte 3,
     * value in byte 4. Id 0 or an unknown channel reports address 0.
     */
    private void handleProgramReply(RmxMessage event) {
        int id = event.byteAt(0);
        int cv = event.intAt(1);
        int mode = event.byteAt(3);
        int value = event.byteAt(4);
        MultiplexChannel channel = (id == 0 ? null : channels.getAt(id));
        int address = (channel != null) ? channel.getAddress() : 0;
        // Bit 0x80 marks failure and reports -1. Otherwise the value is reported when bit 0 is
        // clear or bit 1 is set, so mode 0x00 or 0x03 reports it and mode 0x01 is dropped.
        if ((mode & 0x80) != 0) {
            // programming error
            broadcastState(address, cv, -1);
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Failed to program CV " + cv + " for address " + address);
            }
        } else if ((mode & 1) == 0 || (mode & 2) != 0) {
            broadcastState(address, cv, value);
        }
    }

    private void handleBusWrite(RmxMessage event) {
        int bus = event.byteAt(0);
        int addr = event.byteAt(1);
        int value = event.byteAt(2);
        // Bus numbers at or above busCount are dropped with a warning instead of being passed to
        // busAt.
        if (bus >= busCount()) {
            logger.warning("No support for bus " + bus);
            return;
        }
        applyValue(busAt(bus), addr, value);
    }

    /**
     * Builds the database write from the section: its name, the address from getAddress, the
     * number flag from checkProtocol and the type code from MessageCodes.
     */
    private boolean addVehicle(Locomotive section) {
        String name = section.getName();
        ProtocolAddress protAddr = section.getController();
        int address = getAddress(section);
        boolean hasAddress = checkProtocol(address, protAddr);
        int type = MessageCodes.messageKind(protAddr, hasAddress);
        return writeLoc(address, hasAddress, type, name);
    }

    private MultiplexChannel findChannel(int id) {
        // Ids outside 1 to maxAddress give null without touching the cache.
        return (id > 0 && id <= maxAddress) ? channels.getById(id) : null;
    }

    private List<RmxMessage> readLocList(int mode) {
        RmxMessage request = RmxMessage.withData(RmxMessageType.LOC_DATABASE, mode);
        return messenger.sendAndCollect(request, new ResponseFilter(this));
    }

    private MultiplexChannel readMultiplexChannel(int address) {
        // Asks the station for the channel of an address sent as high and low bytes, so 300 goes
        // out as 1 and 44. Only a reply of the same type is cached; any other reply, or none,
        // gives null.
        RmxMessage request = sendRequest(RmxMessageType.MULTIPLEX_CHANNEL, (address >>> 8) & 0xff, address & 0xff);
        if (request != null && request.type() == RmxMessageType.MULTIPLEX_CHANNEL) {
            return storeChannel(request);
        }
        return null;
    }

    @Override
    protected void initializeDevices() {
        messenger.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        // Pending input is flushed first so that replies read afterwards belong to the handshake.
        messenger.flushInput();
        // Without an acknowledged ACK the database is never loaded, even when loadDatabaseOnStart
        // is set.
        if (!sendWithAck(RmxMessageType.ACK, 0)) {
            logger.severe("No communication possible");
            return;
        }
        if (!isClosed() && loadDatabaseOnStart) {
            loadLocDatabase();
        }
    }

    @Override
    protected void afterStart() {
        super.afterStart();
        // initState runs before the listeners attach, so no ReadTask is scheduled ahead of the
        // subclass state.
        initState();
        // listen to relevant events
        getLocStore().attach(locListener);
        getWagonStore().add(vehicleListener);
    }

    @Override
    protected void clearQueue() {
        // Listeners are detached before the base class clears its queue, so callbacks stop adding
        // ReadTasks first.
        getLocStore().detach(locListener);
        getWagonStore().remove(vehicleListener);
        super.clearQueue();
    }

    @Override
    protected final SelectrixBus mainBus() {
        // The main and default bus are both bus index 1.
        return busAt(1);
    }

    @Override
    protected final SelectrixBus defaultBus() {
        return busAt(1);
    }

    @Override
    protected AccessoryRequest createAccessoryState(Address2 address, int bus, Controller controller) {
        // DCC controllers get a DccConfig state; the DCC branch of writeAccessory relies on this
        // when it casts the request.
        if (getProtocolFor(controller).isDcc()) {
            return new DccConfig(address);
        }
        return super.createAccessoryState(address, bus, controller);
    }

    @Override
    protected Outcome writeAccessory(AccessoryRequest request, boolean active) throws IOException {
        // Selectrix requests go to the base class, and DCC ones are sent as a raw DCC packet. A
        // failed send, or any other protocol, gives FAILED.
        DecoderProtocol protocol = request.getProtocol();
        if (protocol.isSelectrix()) {
            return super.writeAccessory(request, active);
        } else if (protocol.isDcc()) {
            // direct DCC accessory control
            Address2 addr = ((DccConfig) request).getSettings();
            DccPacket packet = DccPacket.newState(addr.getNumber() + 3, active, addr.getDirection());
            if (messenger.sendRaw(packet)) {
                return Outcome.SUCCEEDED;
            }
        }
        return Outcome.FAILED;
    }

    protected final MultiplexChannel storeChannel(RmxMessage event) {
        // Data layout: address as an int from byte 0, channel id in byte 2, mode in byte 3, step
        // count in byte 4.
        int address = event.intAt(0);
        int id = event.byteAt(2);
        int mode = event.byteAt(3);
        int count = event.byteAt(4);
        // Mode and count both 0 mean the channel is gone: it is removed from the cache and null is
        // returned. Otherwise the new channel is stored via put.
        if (mode == 0 && count == 0) {
            channels.removeAt(id, address);
            return null;
        }
        MultiplexChannel buffer = new MultiplexChannel(id, address, mode, count);
        channels.put(buffer);
        return buffer;
    }

    /**
     * There are three send forms. sendRequest waits for a reply message, query uses sendAndWait,
     * and sendWithAck reports whether the station acknowledged.
     */
    public final RmxMessage sendRequest(RmxMessageType type, int... data) {
        return messenger.sendAndWaitReply(RmxMessage.withData(type, data));
    }

    @Override
    protected final void writeFunctionChannel(SelectrixBus bus, int channel) {
        // Reads one channel value from the station. Only a READ reply updates the bus, through the
        // same path as an incoming bus write.
        RmxMessage event = query(RmxMessageType.READ, bus.getBusNumber(), channel);
        if (event != null && event.type() == RmxMessageType.READ) {
            handleBusWrite(event);
        }
    }

    @Override
    public final void sendRequest(Locomotive section, TrackPosition address, ConfigurationCommand command) throws IOException {
        Protocol protocol = section.getController().getProtocol();
        // A first position goes to handleService with the unsigned value. Otherwise only DCC and
        // Selectrix 2 are handled; other protocols are ignored.
        if (address.isFirst()) {
            handleService(address.getType(), command.getUnsignedValue());
        } else if (protocol.isDcc() || protocol.isSelectrix2()) {
            Address location = section.getAssignment();
            int vehicleAddress = (location != null) ? location.getValue() : 0;
            boolean writeValue = command.isWriteByte();
            int channelId = 0;
            boolean programment = address.isMain();
            // Main-track programming needs a positive assigned address and a multiplex channel,
            // fetched from the station when not cached, whose number is sent as channel id. Other
            // positions send channel 0 and accept only byte actions.
            if (programment) {
                if (vehicleAddress <= 0) {
                    return;
                }
                MultiplexChannel buffer = channelFor(vehicleAddress);
                if (buffer == null) {
                    return;
                }
                channelId = buffer.getNumber();
            } else if (!command.isByteAction()) {
                return;
            }
            // The index holds a sub-index above its low byte, so 0x0123 splits into sub 1 and idx
            // 35.
            int part = address.getIndex();
            int sub = (part >>> 8);
            int idx = part & 0xff;
            // Selectrix sends 0 in place of the command value.
            int val = protocol.isSelectrix() ? 0 : command.getUnsignedValue();
            int mode = MessageCodes.messageFlags(protocol, programment, writeValue);
            // A missing acknowledgement is reported as -1 for this vehicle address and index.
            if (!sendWithAck(RmxMessageType.PROGRAM, channelId, sub, idx, mode, val)) {
                broadcastState(vehicleAddress, part, -1);
            }
        }
    }

    /**
     * Writes an entry with an empty name and type 31 for the vehicle id, the form writeLoc logs as
     * a removal; the number flag still comes from checkProtocol.
     */
    final boolean writeDefaultLoc(int vid, ProtocolAddress request) {
        boolean hasAddress = checkProtocol(vid, request);
        int type = 31;
        return writeLoc(vid, hasAddress, type, "");
    }

    @Override
    protected boolean handleBroadcast(SelectrixBus bus, int ad, int address) {
        return false;
    }

    @Override
    protected final SelectrixBus activeBus() {
        return null;
    }

    /**
     * Skip-first addressing doubles the address, so 5 becomes 10. First-last addressing rotates it
     * over the step count, capped at 17. Other modes return it unchanged.
     */
    protected final int encodeAddress(int address, ProtocolAddress protoAddr) {
        ProtocolAddress.AddressSkipMode skip = protoAddr.getSkipMode();
        if (skip.isSkipFirst()) {
            return address << 1;
        } else if (skip.isFirstLast()) {
            return ProtocolAddress.AddressSkipMode.rotateInt(address, Math.min(protoAddr.getSteps(), 17));
        }
        return address;
    }

    /**
     * Central router for incoming messages, called by EventRelay and for the reply to writeLoc.
     * LOC_DATABASE entries may create local sections through parseVehicle, and unknown types are
     * only logged.
     */
    final void dispatch(RmxMessage event) {
        switch (event.type()) {
            case READ:
                handleBusWrite(event);
                break;
            case CONTROL:
                handleControl(event);
                break;
            case STATUS:
                handleTrackPower(event);
                break;
            case MULTIPLEX_CHANNEL:
                storeChannel(event);
                break;
            case LOC_SPEED:
                handleLocSpeed(event);
                break;
            case LOC_FUNCTIONS:
                handleLocFunctions(event);
                break;
            case LOC_DATABASE:
                parseVehicle(event);
                break;
            case PROGRAM:
                handleProgramReply(event);
                break;
            default:
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Unknown event: " + event);
                }
                break;
        }
    }

    @Override
    public final void cancelMessage(Locomotive section) {
    }

    public final boolean sendWithAck(RmxMessageType type, int... data) {
        return messenger.sendAndCheckAck(RmxMessage.withData(type, data));
    }

    protected abstract void initState();

    public final RmxMessage query(RmxMessageType type, int... data) {
        return messenger.sendAndWait(RmxMessage.withData(type, data));
    }

    @Override
    protected final boolean writeToChannels(int address, int value) {
        // Selectrix locomotive writes are not carried by this session; each one is logged and
        // reported as not written.
        logger.warning("SX loc event in RMX commands for address " + address);
        return false;
    }

    /**
     * Handles the update of the track power state.
     *
     * @param event the RMX status event
     */
    protected final void handleTrackPower(RmxMessage event) {
        int status = event.byteAt(0);
        // Bit 0x80 of the status byte means power on: 0x80 gives GO and 0x00 gives STOP. Other
        // bits are ignored.
        PowerState power = (status & 0x80) != 0 ? PowerState.GO : PowerState.STOP;
        dispatch(power);
    }

    @Override
    protected final boolean writeAccessory(SelectrixBus bus, int ad, int value) {
        // The bus value is cached only after the station acknowledges, so a failed write leaves
        // the local bus unchanged.
        if (sendWithAck(RmxMessageType.WRITE, bus.getBusNumber(), ad, value)) {
            bus.setValue(ad, value);
            return true;
        }
        return false;
    }

    /**
     * Parses a database entry
     *
     * @param event the reply message
     * @return the vehicle read, or {@code null} if the entry holds none
     */
    protected final Locomotive parseVehicle(RmxMessage event) {
        // Data layout: address as an int from byte 0, vehicle number in byte 2, mode code in byte
        // 3, name from byte 4 to the end, so a six-byte entry has a two-character name.
        int address = event.intAt(0);
        int number = event.byteAt(2);
        int mode = event.byteAt(3);
        int length = event.dataLength() - 4;
        if (number == 0 && mode == 15) {
            // an empty database entry
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Vehicle with address " + address + " deleted in database.");
            }
            return null;
        } else if (length == 0) {
            if (mode == 31) {
                if (logger.isLoggable(Level.CONFIG)) {
                    logger.config("Vehicle with address " + address + " removed");
                }
            } else if (logger.isLoggable(Level.FINE)) {
                logger.fine("Vehicle with address=" + address + ", number=" + number + ", mode=" + mode + ", but no name.");
            }
            return null;
        }
        String name = event.readString(4, length);
        ProtocolAddress type = MessageCodes.typeForCode(mode);
        Protocol protocol = (type != null) ? type.getProtocol() : null;
        boolean fresh = false;
        // Lookup is first among locomotives by name or address, then among wagons. A matching
        // wagon is returned as it is, without taking the model.
        Locomotive2 section = findSwitchByNameOrAddress(name, address, protocol);
        if (section == null) {
            Wagon wagon = findWagonByName(name, address, protocol);
            if (wagon != null) {
                return wagon;
            }
            // An entry unknown locally becomes a new MISC locomotive with a unique short name,
            // bound to the database address.
            String shortName = makeUniqueName(name);
            LocomotiveType locoType = LocomotiveType.MISC;
            section = getLocStore().createSection(shortName, name, locoType, true, Direction.FORWARD);
            section.setAssignment(Address.single(address));
            bindTo(section);
            fresh = true;
        }
        // An unknown mode code leaves the model as it was.
        if (type != null) {
            section.setModel((train.net.protocol.Address) type);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Vehicle read with name'" + name + "', address=" + address + ", number=" + number + ", mode=" + mode);
        }
        // A fresh section joins the store only after its assignment, binding and model are in
        // place.
        if (fresh) {
            getLocStore().add(section);
        }
        return section;
    }

    /**
     * Updates the function states of a locomotive.
     *
     * @param event the RMX event holding the locomotive functions
     */
    protected final void handleLocFunctions(RmxMessage event) {
        int address;
        int start;
        if (extendedAddressing) {
            // address is represented by two bytes instead of channel byte
            address = event.intAt(0);
            start = 2;
        } else {
            // first byte identifies multiplex channel
            int id = event.byteAt(0);
            MultiplexChannel buffer = channels.getAt(id);
            if (buffer == null) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Unknown loc functions update for " + id);
                }
                return;
            }
            address = buffer.getAddress();
            start = 1;
        }
        // Three function bytes follow, low byte first, and form one 24-bit state: bytes 0x01,
        // 0x00, 0x02 give 0x020001.
        int b1 = event.byteAt(start++);
        int b2 = event.byteAt(start++);
        int b3 = event.byteAt(start++);
        int state = b1 | (b2 << 8) | (b3 << 16);
        // Every vehicle found at the address gets the same function state.
        ImmutableSet<? extends Locomotive> vehicles = getVehiclesAt(address);
        writeFunctionsForAll(vehicles, address, state);
    }

    @Override
    protected final boolean isControlled(Controller controller) {
        // Only Selectrix controllers count as controlled here.
        return getProtocolFor(controller).isSelectrix();
    }

    /**
     * Updates a locomotive speed and direction.
     *
     * @param event the RMX event identifying locomotive speed and direction
     */
    protected final void handleLocSpeed(RmxMessage event) {
        int address;
        int start;
        // The address is read as in handleLocFunctions. A speed byte follows, then a byte whose
        // bit 0, when set, means backward.
        if (extendedAddressing) {
            address = event.intAt(0);
            start = 2;
        } else {
            int id = event.byteAt(0);
            MultiplexChannel buffer = channels.getAt(id);
            if (buffer == null) {
                logger.warning("Unknown loc speed update");
                return;
            }
            address = buffer.getAddress();
            start = 1;
        }
        int speed = event.byteAt(start++);
        int reverse = event.byteAt(start++);
        Direction direction = (reverse & 1) != 0 ? Direction.BACKWARD : Direction.FORWARD;
        Collection<? extends Locomotive> found = getVehiclesAt(address);
        // From the vehicles getVehiclesAt returns, only those whose own address equals the event
        // address are updated.
        for (Locomotive section : found) {
            if (getAddress(section) == address) {
                setItemValueMode(section, speed, direction);
            }
        }
    }

    @Override
    protected final boolean isSpeedStepSupported(Locomotive section) {
        return false;
    }

    /**
     * Called by both listeners. Vehicles with no positive address, or not owned by this session,
     * are skipped; the others get a ReadTask that runs writeDefaultLoc.
     */
    protected void scheduleRead(Locomotive section) {
        int address = getAddress(section);
        if (address > 0 && isOwnedByThis(section)) {
            ProtocolAddress request = section.getController();
            enqueue(0, new ReadTask(this, address, request));
        }
    }

    /**
     * Checks the cache first, then queries the station, which also caches the result; null when
     * neither yields a channel.
     */
    protected final MultiplexChannel channelFor(int address) {
        MultiplexChannel buffer = findChannel(address);
        return (buffer != null ? buffer : readMultiplexChannel(address));
    }
}
