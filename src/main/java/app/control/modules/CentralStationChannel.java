/*
 * Translates the controller's commands into CAN frames for a central station, and turns frames
 * read back into power, accessory and feedback updates. Outgoing commands go through the
 * ResponseListener link, mostly through isAcknowledged, so a local state change is dispatched only
 * after the station confirms it. Incoming frames arrive at dispatch(CanMessage). Locomotives and
 * accessories are addressed by a UID made of a protocol base plus the address. The optional
 * channel timer is created in the constructor, scheduled in afterStart and shut down in
 * initializeDevices together with the link. The mfx helpers at the end share lastSid, which only
 * sendBind raises.
 */
package app.control.modules;

import app.control.AbstractDecoderController;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.ProtocolDevicePair;
import app.control.Scheduler;
import app.control.StreamPair;
import app.railway.control.AccessoryState3;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.Wagon;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Session of a Marklin central station reached over its CAN frames: system stop and go,
 * locomotive speed, direction and functions, accessories, and the feedback events of the S88
 * modules. Locomotives and accessories are named by a UID built from protocol and address.
 */
public class CentralStationChannel extends AbstractDecoderController<ProtocolDevicePair> {

    private static final Logger logger = Logger.getLogger(CentralStationChannel.class.getName());

    /** Sub-commands of the system command. */
    private static final int SYSTEM_STOP = 0x00;
    private static final int SYSTEM_GO = 0x01;
    /** SYSTEM sub-command setting the mfx registration counter (UID of the station, counter). */
    private static final int SYSTEM_MFX_COUNTER = 0x09;

    /** UID bases of the decoder protocols. */
    private static final int UID_MM = 0x0000;
    private static final int UID_MFX = 0x4000;
    /**
     * A DCC locomotive adds its address to this base, while an MM decoder adds it to 0. So MM
     * address 80 has UID 80, and DCC address 80 has UID 0xC050.
     */
    private static final int UID_DCC = 0xC000;
    private static final int UID_ACCESSORY_MM = 0x3000;
    /**
     * Accessory number 1 maps to the base itself: MM accessory 1 is 0x3000 and DCC accessory 5 is
     * 0x3804. dispatch treats every accessory UID at or above this base as DCC.
     */
    private static final int UID_ACCESSORY_DCC = 0x3800;

    /** The highest speed value of a speed command. */
    private static final int MAX_SPEED = 1000;

    private final ResponseListener link;
    private final SettingsDevice settings;
    private final Scheduler channelTimer;
    /** Session id (SID) handed to the last bound mfx decoder; 0 while none was bound. */
    private int lastSid;

    public CentralStationChannel(StreamPair streams, SettingsDevice settings) {
        super(settings, 0x3fff, 2048);
        this.settings = settings;
        this.link = new ResponseListener(this, streams, settings);
        // The timer runs only with a positive channel interval.
        this.channelTimer = settings.getCurrentState() > 0 ? new Scheduler("Channel timer") : null;
    }

    /**
     * UID of a locomotive decoder.
     */
    protected static int locomotiveUid(ProtocolAddress decoder, int address) {
        // MFX is tested first and gets its own base. Every other protocol takes the DCC base when
        // isDcc is true and 0 otherwise; for example, MFX address 5 gives 0x4005.
        final Protocol protocol = decoder.getProtocol();
        if (protocol == Protocol.MFX) {
            return UID_MFX + address;
        }
        return (protocol.isDcc() ? UID_DCC : UID_MM) + address;
    }

    /**
     * Handles a frame read from the station.
     */
    void dispatch(CanMessage message) {
        switch (message.getCommand()) {
        case SYSTEM:
            // The sub-command sits in data byte 4, after the four-byte UID, so shorter SYSTEM
            // frames are ignored. Sub-commands other than stop and go, such as the mfx counter,
            // change nothing here.
            if (message.payloadLength() >= 5) {
                final int sub = message.getDataByte(4);
                if (sub == SYSTEM_GO) {
                    dispatch(PowerState.GO);
                } else if (sub == SYSTEM_STOP) {
                    dispatch(PowerState.STOP);
                }
            }
            break;
        case ACCESSORY:
            if (message.payloadLength() >= 5) {
                final int uid = message.getDataInt(0);
                // Example: UID 0x3804 is at or above the DCC base and becomes DCC accessory 5; UID
                // 0x3000 becomes MM accessory 1.
                final boolean dcc = uid >= UID_ACCESSORY_DCC;
                final int number = uid - (dcc ? UID_ACCESSORY_DCC : UID_ACCESSORY_MM) + 1;
                // A nonzero byte 4 means green, which matches the position byte 1 that
                // writeAccessory sends for green.
                final AccessoryState3 state = message.getDataByte(4) != 0 ? AccessoryState3.GREEN
                        : AccessoryState3.RED;
                applyAccessoryAspect(number, state, dcc ? DecoderProtocol.DCC : DecoderProtocol.MOTOROLA,
                        false, null);
            }
            break;
        case FEEDBACK_EVENT:
            // Needs six bytes: the contact number is read as a short at offset 2 and the new state
            // from byte 5.
            if (message.payloadLength() >= 6) {
                // Contact numbers count from 1 over all modules of the bus.
                setFunctionState(message.getDataShort(2), message.getDataByte(5) != 0);
            }
            break;
        default:
            // Other commands are only logged, and the text is built only when FINEST is enabled.
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("Unhandled: " + message);
            }
        }
    }

    /**
     * Asks the station for the state of the configured S88 modules; run by the channel timer.
     */
    void checkChannelsTask() {
        final int modules = settings.getS88ModuleCount();
        // Nothing is sent when no modules are configured.
        if (modules > 0) {
            link.send(CanMessage.createWithDataBytes(0, CanCommand.S88_POLLING, settings.getListener(), modules));
        }
    }

    @Override
    protected void initializeDevices() {
        // The timer is stopped before the link closes, so no poll is scheduled onto a closed link.
        // The isShutdown check keeps a repeated call from shutting it down again.
        if (channelTimer != null && !channelTimer.isShutdown()) {
            channelTimer.shutdown(100);
        }
        link.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        // The locomotives need no setup on the station; only pending input is flushed.
        link.flushInput();
    }

    @Override
    protected void initFeedbacks() {
        checkChannelsTask();
    }

    @Override
    protected void afterStart() {
        if (channelTimer != null) {
            // The timer gets the same positive getCurrentState value that decided in the
            // constructor whether it exists.
            channelTimer.schedule(settings.getCurrentState(), new ResetTask(this));
        }
    }

    @Override
    public void flush() {
        // GO goes to UID 0, every station on the bus. The local power state changes only when the
        // station acknowledges, so a failed send leaves it as it was.
        if (link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.SYSTEM, 0, SYSTEM_GO))) {
            dispatch(PowerState.GO);
        }
    }

    @Override
    public void stop() {
        // Like flush: STOP to UID 0, and the local state changes only on acknowledgement.
        if (link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.SYSTEM, 0, SYSTEM_STOP))) {
            dispatch(PowerState.STOP);
        }
    }

    /**
     * Sends the speed; a stop is speed 0. The step is scaled to the 0..1000 range of the station.
     */
    @Override
    protected boolean setSpeedStep(LocSpeedInfo info, int step) {
        final ProtocolAddress decoder = info.getDecoder();
        final int uid = locomotiveUid(decoder, info.getIndex());
        // At least 1, so a decoder reporting 0 steps cannot cause a division by zero.
        final int steps = Math.max(1, decoder.getNumber());
        // Integer scaling with a cap: step 14 of 28 gives 500, step 1 of 28 gives 35, step 30 of
        // 28 gives 1071 and is capped at 1000, and a negative step gives 0.
        final int speed = info.isStop() ? 0 : Math.min(MAX_SPEED, Math.max(0, step) * MAX_SPEED / steps);
        if (info.isDirectionChanged()) {
            // The direction goes out first and without waiting for an acknowledgement (1 forward,
            // 2 backward). The result depends only on the speed frame.
            link.send(CanMessage.createWithDataBytes(0, CanCommand.LOC_DIRECTION, uid, info.isForward() ? 1 : 2));
        }
        // The speed is sent as high byte then low byte, so 500 becomes 1 and 244.
        return link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.LOC_SPEED, uid, speed >> 8, speed & 0xff));
    }

    /**
     * Sends each function of the group whose state differs from the current one.
     */
    @Override
    protected boolean setFunctionGroup(Locomotive loc, int address, BitVector functions, int start) {
        final int uid = locomotiveUid(loc.getController(), address);
        // getSpeedProfile supplies the bits treated as the functions' current state; only bits
        // that differ from it are sent.
        final BitVector current = loc.getSpeedProfile();
        // A group covers up to eight functions from start, cut at the decoder's function count.
        // For example, start 8 with a count of 12 sends only functions 8 to 11.
        final int end = Math.min(start + 8, resolveCount(loc.getController()));
        boolean changed = false;
        for (int fn = start; fn < end; fn++) {
            final boolean on = functions.getBit(fn);
            if (on != current.getBit(fn)) {
                // The result is true when at least one changed function was acknowledged. A group
                // with no differences sends nothing and returns false.
                changed |= link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.LOC_FUNCTION, uid, fn, on ? 1 : 0));
            }
        }
        return changed;
    }

    @Override
    public void sendMessageWithHandler(Locomotive loc, BitVector functions) throws IOException {
        writeFunctionGroups(loc, functions);
    }

    @Override
    public void cancelMessageFor(Locomotive loc, Direction direction) {
        final int uid = locomotiveUid(loc.getController(), getAddress(loc));
        // The item's mode is updated only after the station acknowledges the direction.
        if (link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.LOC_DIRECTION, uid,
                direction.isForward() ? 1 : 2))) {
            updateItemMode(loc, direction);
        }
    }

    @Override
    protected ProtocolDevicePair createAccessoryState(Address2 address, int state, Controller controller) {
        // The state argument is not used; the pair holds only the controller's protocol and the
        // address.
        return new ProtocolDevicePair(getProtocolFor(controller), address);
    }

    /**
     * Switches the output of an accessory: position 1 is green, 0 red; the power byte switches
     * the coil on or off.
     */
    @Override
    protected Outcome writeAccessory(ProtocolDevicePair pair, boolean active) {
        final Address2 address = pair.getDevice();
        // Numbers of 0 or less fail without sending, because the UID is base plus number minus 1.
        if (address.getNumber() <= 0) {
            return Outcome.FAILED;
        }
        final int base = pair.getProtocol().isDcc() ? UID_ACCESSORY_DCC : UID_ACCESSORY_MM;
        final int position = address.getDirection().isGreen() ? 1 : 0;
        // Example: DCC accessory 5, green, active sends UID 0x3804, position 1, power 1.
        return link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.ACCESSORY,
                base + address.getNumber() - 1, position, active ? 1 : 0)) ? Outcome.SUCCEEDED : Outcome.FAILED;
    }

    // ========== mfx discovery (used by AddressAssigner) ==========

    /**
     * Discovers the mfx decoders on the track, one DISCOVERY request per found decoder, and hands
     * each decoder UID to onDiscovered before the vehicles are initialised as usual.
     */
    @Override
    protected void updateVehicles() throws IOException {
        // Each DISCOVERY request yields at most one decoder. The loop ends on no reply or on a
        // reply shorter than four bytes. A UID of 0 also ends it, but that is tested only on the
        // replies after the first.
        CanMessage reply = link.sendRequest(CanMessage.createWithPayload(0, CanCommand.DISCOVERY));
        while (reply != null && reply.payloadLength() >= 4) {
            onDiscovered(reply.getDataInt(0));
            reply = link.sendRequest(CanMessage.createWithPayload(0, CanCommand.DISCOVERY));
            if (reply != null && reply.payloadLength() >= 4 && reply.getDataInt(0) == 0) {
                break;
            }
        }
        // The inherited vehicle update runs however many decoders were found, including none.
        super.updateVehicles();
    }

    /** A decoder with this UID answered the discovery; the plain channel does nothing with it. */
    protected void onDiscovered(int deviceId) {
    }

    /** UID the station commands go to: 0 addresses every station on the bus. */
    protected final int firstDeviceId() {
        return 0;
    }

    /** The SID given to the last bound decoder. */
    protected final int lastTransactionId() {
        return lastSid;
    }

    /** The next free SID; it counts as given once sendBind succeeded. */
    protected final int nextTransactionId() {
        // Nothing is reserved here: two calls without a successful sendBind in between return the
        // same SID.
        return lastSid + 1;
    }

    /** Sets the mfx registration counter of the station, so decoders register again. */
    protected final boolean setMfxCount(int uid, int count) {
        // The counter follows the sub-command as two bytes, so 300 goes out as 1 and 44.
        return link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.SYSTEM, uid,
                SYSTEM_MFX_COUNTER, count >> 8, count & 0xff));
    }

    /** Binds the decoder with this UID to the session id (MFX BIND). */
    protected final boolean sendBind(int deviceId, int sessionId) {
        // Any reply counts as success; its contents are not checked.
        CanMessage reply = link.sendRequest(CanMessage.create(0, CanCommand.BIND, deviceId, sessionId));
        if (reply == null) {
            return false;
        }
        // lastSid only grows, so binding a lower SID keeps the higher one, and nextTransactionId
        // stays above every SID given so far.
        if (sessionId > lastSid) {
            lastSid = sessionId;
        }
        return true;
    }

    /** True when the decoder with this UID confirms the session id (MFX VERIFY, answer byte 6). */
    protected final boolean verifyDiscovery(int deviceId, int sessionId) {
        CanMessage reply = link.sendRequest(CanMessage.create(0, CanCommand.VERIFY, deviceId, sessionId));
        // Seven bytes are required before answer byte 6 is read; a missing or short reply counts
        // as not confirmed.
        return reply != null && reply.payloadLength() >= 7 && reply.getDataByte(6) != 0;
    }

    /**
     * Reads the name of a decoder: READ_CONFIG of up to 16 characters, each reply carrying one
     * character after the UID and the CV word; null when the decoder does not answer.
     */
    protected final String readName(int uid) {
        final StringBuilder name = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            // The character index goes out as two bytes, followed by 1.
            CanMessage reply = link.sendRequest(CanMessage.createWithDataBytes(0, CanCommand.READ_CONFIG, uid, i >> 8, i & 0xff, 1));
            if (reply == null || reply.payloadLength() < 7) {
                // No answer at the first index gives null; a later gap returns the characters read
                // so far. A zero character ends the name early, and the name never exceeds 16
                // characters.
                return i == 0 ? null : name.toString();
            }
            int c = reply.getDataByte(6);
            if (c == 0) {
                break;
            }
            name.append((char) c);
        }
        return name.toString();
    }

    /** The locomotive or wagon of this layout that carries the decoder UID as its id. */
    protected final Locomotive findVehicle(int deviceId) {
        for (Locomotive loc : getOwnLocs()) {
            // Invalid ids are skipped. Locomotives are searched before wagons, so a locomotive
            // wins when both carry the same UID.
            if (loc.getId().isValid() && loc.getId().getShifted(0) == deviceId) {
                return loc;
            }
        }
        for (Wagon wagon : getOwnWagons()) {
            if (wagon.getId().isValid() && wagon.getId().getShifted(0) == deviceId) {
                return wagon;
            }
        }
        return null;
    }

    /** Switches the track on at the station with this UID; true when the station acknowledged. */
    protected final boolean requestPowerOn(int uid) {
        // Unlike flush, the GO goes to the given UID; the local state is dispatched only on
        // acknowledgement.
        if (link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.SYSTEM, uid, SYSTEM_GO))) {
            dispatch(PowerState.GO);
            return true;
        }
        return false;
    }

    /** Switches the track off at the station with this UID; true when the station acknowledged. */
    protected final boolean requestPowerOff(int uid) {
        if (link.isAcknowledged(CanMessage.createWithDataBytes(0, CanCommand.SYSTEM, uid, SYSTEM_STOP))) {
            dispatch(PowerState.STOP);
            return true;
        }
        return false;
    }
}
