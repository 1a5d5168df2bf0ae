/*
 * Drives a command station over a request and reply link. Outgoing commands are built as Message
 * objects and either handed off without waiting (send) or sent and answered (sendRequest,
 * requestWithTimeout). Unsolicited incoming messages come back through the ForwardingHandler into
 * sendNodes, which dispatches them by type to the handle methods. The shared state is locoTable, a
 * registry of loco addresses the station has reported or been configured with. isLocoReady checks
 * it before speed and function-group commands and announces unknown addresses, and handleLogout
 * removes entries. Communication starts when initLocomotives enables the interface and ends in
 * close, which re-announces the table's addresses and then disables the interface before the base
 * close runs.
 */
package galvenor.command;

import app.control.AbstractDecoderController;
import app.control.Outcome;
import app.control.PowerState;
import app.control.SessionMarker;
import app.control.LocSpeedInfo;
import app.control.StreamPair;
import app.control.VersionInfo;
import app.device.model.DeviceGroup;
import app.project.Version;
import app.railway.control.AccessoryState3;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.BitVector;
import app.railway.control.ConfigurationCommand;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.Locomotive;
import app.railway.control.TrackPosition;
import app.util.Status;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.ProtocolAddress;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class implementing the communication to and from the Galvenor Interface.
 */
public final class CommandStation extends AbstractDecoderController
{
    private static Logger log20 =
        Logger.getLogger(CommandStation.class.getName());

    /**
     * flagsNone is 0. flagsAll combines the in-use, exists and partial bits from buildFlags, 0x80
     * | 0x40 | 0x10 = 0xD0. Either value goes out as the third byte of a vehicle announce.
     */
    private final static int flagsNone = buildFlags(false, false, false);
    private final static int flagsAll = buildFlags(true, true, true);

    /**
     * Null until the first overload-info system message arrives. handleOverloadInfo only calls
     * setVersion while this is still null, so later messages do not overwrite it. volatile makes a
     * write on one thread visible to reads on others.
     */
    private volatile VersionInfo version;

    /*
     * Connection to the command station supporting a query-response protocol.
     */
    private final Requester connection;

    // table of active locomotive addressses
    private final SlotRegistry locoTable = new SlotRegistry();

    // set while announceLoc re-announces a loco reported in use
    private boolean reannouncing;

    /**
     * Creates the connection with the command station.
     *
     * @param streams streams of the connection
     * @param handler driver of the command station
     */
 public CommandStation(StreamPair streams, GalvenorConnector handler)
 {
     super(handler, 10 * 1024, 4 * 1024);

     handler.getHandler();
     // The forwarding handler passes each received message back to sendNodes on this object.
     connection = new ForwardingHandler(this, streams, handler);
 }

    /**
     * Sends a vehicle announce with a zero flag byte for each address in locoTable and feeds every
     * non-null reply through sendNodes. A VEHICLE_RESPONSE reply is therefore handled with direct
     * true and updates loco state without touching the table. close calls this before the
     * interface is switched off.
     */
    private void announceLocos() {
        for (LocoAddress loco: locoTable.values()) {
            int addr = loco.getAddress();
            // The address is split into its upper six bits and its low eight bits. Address 1234
            // (0x4D2) gives the words 0x04, 0xD2, 0.
            int[] words = {(addr >>> 8) & 0x3f, addr & 0xff, 0};
            Message msg = sendRequest(MessageType.VEHICLE_ANNOUNCE, words);

            if (msg != null) {
                sendNodes(msg);
            }
        }
    }

    /**
     * Packs three booleans into one byte: inUse sets bit 7 (0x80), exists sets bit 6 (0x40) and
     * partial sets bit 4 (0x10). Bit 5 and the low four bits stay clear.
     */
    private static int buildFlags(boolean inUse, boolean exists,
        boolean partial)
    {
        int flags = 0;
        if (inUse) {
            flags |= 0b1000_0000;
        }
        if (exists) {
            flags |= 0b0100_0000;
        }
        if (partial) {
            flags |= 0b0001_0000;
        }

        return flags;
    }


  /**
   * Decodes a vehicle record. A payload shorter than 8 bytes is treated as the in-use notice and
   * yields null. Otherwise it reads the address from bytes 0 and 1, the flags from byte 2, the
   * function byte from 3, the speed byte from 4 and a two-byte word from 5, then pushes the state
   * to each locomotive at that address. With direct false it also stores and returns a new table
   * entry; with direct true the table is untouched and null is returned.
   */
  private LocoAddress handleVehicleInfo(Message event, boolean direct) {
    int count = event.payloadLength();
    if (count < 8) {
        // vehicle address in use
        log20.config(
            "Vehicle address in use message");

        return null;
    }

    // Only the low 14 bits form the address; the mask 0x3FFF drops the top two bits of the
    // two-byte value.
    int locoAddr = event.getUnsignedByte2(0) & 0b11_1111_1111_1111;
    int flags = event.getByte(2);
    int fn = event.getByte(3);
    int vrByte6 = event.getByte(4);
    int vrWord3 = event.getUnsignedByte2(5);
    boolean forward = (flags & 0x80) != 0 ? true : false;
    // slot shifts the word left by one and puts the direction in bit 0. Word 0x0005 with flag bit
    // 7 set gives 0x000B.
    int slot = vrWord3 << 1 | (forward ? 1 : 0);
    LocoAddress loco = null;

    if (!direct) {
        // update locomotive table
        loco = LocoAddress.create(locoAddr, flags, fn);
        locoTable.put(loco);
    }

    // set the state
    for (Locomotive locomotive:getVehiclesAt(locoAddr)) {
        Address address = locomotive.getAssignment();

        if (address != null) {
            // indexOf gives the position of this address in the loco's assignment chain. Position
            // 0 is the main address, which gets speed (only when the loco is reversed) and its
            // functions. A positive position is an assigned address whose functions go to index -
            // 1. A negative position is skipped.
            int index = address.indexOf(locoAddr);
            if (index == 0) {
                if (locomotive.isReversed()) {
                    Direction direction = LocoCodec.directionFromByte(vrByte6);
                    int speed = LocoCodec.decodeSpeed(locomotive, vrByte6);

                    setItemValueMode(locomotive, speed, direction);
                }

                // main address
                writeFunctions(locomotive, slot);
            } else if (index > 0) {
                // assigned address
                writeFunctionStates(locomotive, index - 1, slot);
            }
        }
    }

    return loco;
}

    /**
     * Builds the message and waits for the reply through connection.request, returning it
     * unchanged. Callers treat a null result as failure.
     */
    private Message sendRequest(MessageType command, int... data) {
        Message request = Message.create(command, data);

        return connection.request(request);
    }

    /**
     * Sends a PROG_CV request and waits for a DECODER_RESPONSE with a two-byte payload. Bits 2 to
     * 4 of its first byte hold the result code. Code 4 reports the requested value and code 0
     * reports -1. Code 1 only logs, and any other code reports nothing. No reply, another message
     * type or another payload length also report nothing. When programming is true the result goes
     * to setFunctionValue, otherwise to broadcastState.
     */
    private void checkCvWrite(int decoder, int cv, int value, boolean programming) {
        // CV numbers are 1-based but sent 0-based as two bytes. CV 1 goes as 0, 0 and CV 513 goes
        // as 2, 0.
        Message request = Message.create(MessageType.PROG_CV, (cv - 1) >>> 8, (cv - 1) & 0xff, value);

        Message event = connection.requestWithTimeout(request, 1000);
        if ((event != null) && event.getType() == MessageType.DECODER_RESPONSE) {
            if (event.payloadLength() == 2) {
                int vrByte2 = event.getByte(0);
                // A first byte of 0x10 gives (0x10 >>> 2) & 7 = 4, the code that reports the
                // written value.
                int result = (vrByte2 >>> 2) & 0x7;
                if (result == 4) {
                    // report the written value
                } else if (result == 1) {
                    // programming track overhead
                    log20.warning("Programming  track overhead");

                    return;
                } else if (result != 0) {
                    // unexpected
                    return;
                } else {
                    // no correct feedback
                    log20.warning("No correct feedback from decoder");
                    // -1 marks a value the decoder did not confirm, and it is passed on in place
                    // of the requested value.
                    value = -1;
                }

                if (programming) {
                    setFunctionValue(decoder, cv, value);
                } else {
                    broadcastState(decoder, cv, value);
                }
            } else {
                log20.config("CV write wrong result: " + event);
            }
        }
    }

    /**
     * Handles a four-byte DECODER_RESPONSE with the same result codes as checkCvWrite. Here the CV
     * number comes from the message: two bits of byte 0 and all of byte 1, plus one. On code 4 the
     * value comes from byte 2. sendNodes also calls this for unsolicited responses, with decoder 0
     * and programming false.
     */
    private void handleCvRead(Message event, int decoder, boolean programming) {
        if (event.payloadLength() == 4) {
            int vrByte2 = event.getByte(0);
            // First byte 0x13 and second byte 0x05 give (0x3 << 8 | 0x05) + 1 = 774 as the CV, and
            // (0x13 >>> 2) & 7 = 4 as the result code.
            int cv = ((vrByte2 & 0x3) << 8 | event.getByte(1)) + 1;
            int result = (vrByte2 >>> 2) & 0x7;
            if (result == 4) {
                int value = event.getByte(2);
                if (programming) {
                    setFunctionValue(decoder, cv, value);
                } else {
                    broadcastState(decoder, cv, value);
                }
            } else if (result == 1) {
                // programming track overhead
                log20.warning("Programming  track overhead");

                return;
            } else if (result != 0) {
                // unexpected
                return;
            } else {
                // no correct feedback
                log20.warning("No correct feedback from decoder");

                if (programming) {
                    setFunctionValue(decoder, cv, -1);
                } else {
                    broadcastState(decoder, cv, -1);
                }
            }
        } else {
            log20.fine("CV-read event: " + event);
        }
    }

    /**
     * Compares the station's record with the local decoder. A reconfiguration happens if the step
     * counts differ, or if the decoder's protocol check differs from the record's bit-3 flag. It
     * then sends a new VEHICLE_CONFIG through configureLoc, keeping the record's function
     * permission and function data and leaving the in-use bit clear.
     */
    private void syncLocDecoder(ProtocolAddress dcoder, LocoAddress loc) {
        boolean changed = false;

        if (dcoder.getNumber() != loc.getSpeedSteps()) {
            changed = true;
        } else if (dcoder.getProtocol().isMotorola() != loc.isForward()) {
            changed = true;
        }

        if (changed) {
            int addr = loc.getAddress();

            if (configureLoc(dcoder, addr, loc.isFunctionsAllowed(),
             loc.getFunctionData(), false)) {

                log20.config(
                    "Decoder in command station reprogrammed for loc with address " +
                    addr);
            }
        }
    }

    /**
     * Returns true after a logout, a full vehicle record, or a successful configuration. On "in
     * use" it announces all of the loco's addresses without flags and tries again once.
     */
    private boolean announceLoc(Locomotive decoder, int addr, int flags) {
        // Uses the same address split as announceLocos, with the given flags as the third byte.
        int[] words = {(addr >>> 8) & 0x3f, addr & 0xff, flags };
        Message msg = sendRequest(MessageType.VEHICLE_ANNOUNCE, words);

        if (msg == null) {
            if (log20.isLoggable(Level.WARNING)) {
                log20.warning(
                    "Could not announce loc '" + decoder.getName() +
                    "' with address " + addr);
            }

            return false;
        }

        // The reply is sorted by type. A logout is processed and counts as success. A
        // VEHICLE_RESPONSE longer than 7 bytes is a full record, which is stored through
        // handleVehicleInfo and synced. A shorter VEHICLE_RESPONSE or a SYSTEM message carries a
        // state code instead.
        MessageType type = msg.getType();
        int count = msg.payloadLength();
        if (type == MessageType.VEHICLE_LOGOUT) {
            handleLogout(msg);

            return true;
        } else if ((type == MessageType.VEHICLE_RESPONSE) && (count > 7)) {
            // vehicle exists
            if (log20.isLoggable(Level.FINE)) {
                log20.fine(
                    "Loc '" + decoder.getName() + "' with address " + addr +
                    " not in use and known");
            }

            LocoAddress entry = handleVehicleInfo(msg, false);
            if (entry != null) {
                syncLocDecoder(decoder.getController(), entry);
            }

            return true;
        } else if ((type == MessageType.VEHICLE_RESPONSE) ||
            (type == MessageType.SYSTEM)) {

            // The low three bits of byte 0 hold the state: 1 unknown, 2 in use, 3 database full.
            // Any other value falls through to false.
            int state = msg.getByte(0) & 0x7;

            if (state == 1) {
                // loc unknown
                if (log20.isLoggable(Level.FINE)) {
                    log20.fine(
                        "Loc '" + decoder.getName() + "' with address " + addr +
                        " unknown");
                }

                // The unknown address is configured with functions allowed, function data 0 and
                // in-use clear. configureLoc always returns true, so this branch returns true.
                if (configureLoc(decoder.getController(), addr, true,
                    0/* functions */, false)) {

                    log20.fine(
                        "Loc '" + decoder.getName() + "' with address " + addr +
                        " configured");

                    return true;
                }
            } else if ((state == 2) && !reannouncing) {
                // loc is currently in use
                if (log20.isLoggable(Level.FINE)) {
                    log20.fine(
                        "Loc '" + decoder.getName() + "' with address " + addr +
                        " in use.");
                }

                // The flag stops endless recursion. sendMessage re-announces every address of the
                // loco with flags 0, which calls back into announceLoc. A second state 2 inside
                // that nested call, or in the retry, skips this branch and returns false. The
                // finally block resets the flag even if the retry throws.
                reannouncing = true;
                try {
                    // re-announce the addresses without flags
                    sendMessage(decoder);

                    // retry
                    return announceLoc(decoder, addr, flags);
                } finally {
                    reannouncing = false;
                }
            } else if (state == 3) {
                // database full
                if (log20.isLoggable(Level.FINE)) {
                    log20.fine("Loc database full");
                }
            }
        }

        return false;
    }

    /**
     * Sends VEHICLE_CONFIG without waiting for a reply and stores the same address, flags and
     * function data in locoTable. The address therefore counts as known to isLocoReady straight
     * away, and the method returns true without checking any reply.
     */
    private boolean configureLoc(ProtocolAddress dcoder, int locoAddr,
        boolean functions, int fnData, boolean inUse)
    {
        int flags = LocoCodec.encodeLocoFlags(dcoder, functions, inUse);

        send(MessageType.VEHICLE_CONFIG, (locoAddr >>> 8) & 0x3f,
            locoAddr & 0xff, flags, fnData);

        locoTable.put(LocoAddress.create(locoAddr, flags, fnData));

        return true;
    }

    /**
     * Sends READ_CV with the 0-based CV number and passes a DECODER_RESPONSE reply to
     * handleCvRead. With no reply or another message type, nothing is reported.
     */
    private void readCv(int decoder, int cv, boolean useProgramming) {
        Message request = Message.create(MessageType.READ_CV, (cv - 1) >>> 8, (cv - 1) & 0xff);

        Message event = connection.requestWithTimeout(request, 3000);
        if (event != null) {
            if (event.getType() == MessageType.DECODER_RESPONSE) {
                handleCvRead(event, decoder, useProgramming);
            }
        }
    }

    /**
     * Bits 2 to 13 of the two-byte value are the accessory address and bit 0 is the aspect. The
     * value 0x0105 gives address (0x105 >> 2) & 0xfff = 65 and aspect GREEN.
     */
    private void handleTurnoutEvent(Message event) {
        int vrByte2 = event.getUnsignedByte2(0);
        int accAddr = (vrByte2 >> 2) & 0xfff;
        AccessoryState3 state =  (vrByte2 & 1) != 0 ? AccessoryState3.GREEN : AccessoryState3.RED;

        // execute the accessory command with the default protocol
        applyAccessoryAspect(accAddr, state, DecoderProtocol.DEFAULT, false, null);
    }

    /**
     * Hands the message to connection.logRequest and returns without waiting for a reply, unlike
     * sendRequest.
     */
    private void send(MessageType command, int... data) {
        Message request = Message.create(command, data);

        connection.logRequest(request);
    }

    private void sendInterfaceConfig(boolean enable) {
        // The first byte is 1 to enable and 0 to disable; the other four bytes are the same in
        // both cases.
        send(MessageType.INTERFACE_CONFIG, enable ? 1 : 0, 0,
            0x0, 0x39, 0xf4);
    }

    /**
     * Maps interface type codes 1 and 2 to descriptions, and any other code to a placeholder. It
     * splits the firmware byte into two four-bit parts, stores the result in the field and sends a
     * text line. Byte 0x23 gives Version.of(2, 3).
     */
    private void setVersion(int interfaceType, int major) {
        String description;

        switch (interfaceType) {
        case 1:
            description = "DiMAX 1200Z";
            break;

        case 2:
            description = "DiMAX 800Z";
            break;

        default:
            description = "???";
            break;
        }

        // The local variable shadows the field, so the field is set through this.version.
        Version version = Version.of((major >>> 4) & 0xf, major & 0xf);
        this.version = VersionInfo.of(description, version);
        StringBuilder sb = new StringBuilder(32);

        version.appendTo(sb.append(description).append(", Firmware="), "");
        sendText(sb.toString());
    }

    /**
     * The third byte holds the function number in its low five bits. When groupA is true, function
     * 0 sets bit 7 and any other function sets bit 5; these are the bits handleFunction reads
     * back. Function 3 with groupA true gives 0x23, and with groupA false just 0x03.
     */
    private void setFunction(int address, int fn, boolean groupA) {
        int nfmByte4 = fn & 0x1f;

        if (groupA) {
            if (fn == 0) {
                nfmByte4 |= 0b1000_0000;
            } else {
                nfmByte4 |= 0b0010_0000;
            }
        }

        send(MessageType.FUNCTION, (address >>> 8) & 0xff, address & 0xff, nfmByte4);
    }

    /**
     * The channel is bits 2 to 13, and a clear bit 0 means selected. The value 0x0011 gives
     * channel 4, not selected.
     */
    private void handleFeedback(Message event) {
        int nfmByte2 = event.getUnsignedByte2(0);
        int channel = (nfmByte2 >>> 2) & 0xfff;// 12 bits
        boolean selected =  (nfmByte2 & 1) == 0;

        setFunctionState(channel, selected);
        if (log20.isLoggable(Level.FINER)) {
            log20.finer("Feedback " + channel + ", selected=" + selected);
        }
    }

    /**
     * Removing the address from locoTable means the next speed or function command for it goes
     * through announceLoc again via isLocoReady.
     */
    private void handleLogout(Message event) {
        if (event.getType() == MessageType.VEHICLE_LOGOUT) {
            int address = event.getUnsignedByte2(0) & 0b11_1111_1111_1111;// 14 bits

            locoTable.remove(address);
            log20.config(
                "Logout of loc with address " + address);
        }
    }

    /**
     * Main-track write: the decoder address follows as two extra bytes and no reply is awaited.
     */
    private void writeCv(int decoder, int cv, int value) {
        send(MessageType.PROG_CV, (cv - 1) >>> 8, (cv - 1) & 0xff, value,
            (decoder >>> 8), decoder & 0xff);
    }

    /**
     * The top three bits of byte 0 select the kind of message and the low five bits carry data.
     * Byte 0x81 gives type 4 and data 1, which handleSystemStatus turns into STOP.
     */
    private void handleSystemMessage(Message event) {
        int size = event.payloadLength();
        if (size == 0) {
            log20.info("System message with no size");

            return;
        }

        int sfByte0 = event.getByte(0);
        int type = sfByte0 >>> 5;
        int data = sfByte0 & 0b0001_1111;

        switch (type) {
            case 4:
                handleSystemStatus(data);
                break;

            case 6:
                handleOverloadInfo(event);
                break;

            default:
                log20.fine("System event: " + event);
                break;
        }
    }

    /**
     * Reads five bytes starting at the header length. The low four bits of the first byte are the
     * maximum. The second byte is the current in tenths. The third and fourth bytes go to
     * setVersion the first time only. With max 3, current 23 and feedback 8 the text is "Max 3A,
     * 2.3A, 8L", sent as a device group event.
     */
    private void handleOverloadInfo(Message msg) {
        int offset = msg.getHeaderLength();
        int max = msg.getUnsignedByte(offset) & 0x0f;
        int current = msg.getUnsignedByte(offset + 1);
        int ir = msg.getUnsignedByte(offset + 2) & 0b11_1111;
        int version = msg.getUnsignedByte(offset + 3);
        int feedback = msg.getUnsignedByte(offset + 4) & 0b11_1111;

        if (this.version == null) {
            setVersion(ir, version);
        }

        StringBuilder sb = new StringBuilder(32);
        sb.append("Max ").append(max).append("A, ").append(current / 10)
        .append('.').append(current % 10)
        .append("A, ").append(feedback).append('L');

        String text = sb.toString();
        sendGameEvent(DeviceGroup.create(text));
    }

    /**
     * Takes a 15-bit address and a function byte and returns early when the address is in
     * locoTable. Otherwise it decodes the function number and state and writes them to each
     * locomotive at that address.
     */
    private void handleFunction(Message event) {
        int vrWord0 = event.getUnsignedByte2(0) & 0b0111_1111_1111_1111;
        int fcByte2 = event.getByte(2);

        if (isKnownLoco(vrWord0)) {
            return;
        }

        int fn = fcByte2 & 0b0001_1111;
        // Function 0 is on when bit 7 is set, and any other function when bit 5 is set. Byte 0x80
        // means function 0 on, and 0x25 means function 5 on.
        boolean on = (fcByte2 & (fn == 0 ? 0b1000_0000 : 0b0010_0000)) != 0;

        writeFunctionsForCollection(getVehiclesAt(vrWord0), vrWord0, fn, on);
    }

         /**
          * Returns early for addresses in locoTable. The speed byte is decoded per locomotive
          * because decodeSpeed depends on each decoder's step count. Only locomotives whose own
          * address equals the message address are updated.
          */
         private void handleDrive(Message event) {
        int vrWord0 = event.getUnsignedByte2(0) & 0b0011_1111_1111_1111;
        int vrByte2 = event.getByte(2);

        if (isKnownLoco(vrWord0)) {
            return;
        }

        Direction dir = LocoCodec.directionFromByte(vrByte2);

        for (Locomotive locomotive:getVehiclesAt(vrWord0)) {
            int addr = getAddress(locomotive);

            if (addr == vrWord0) {
                int speed = LocoCodec.decodeSpeed(locomotive, vrByte2);

                setItemValueMode(locomotive, speed, dir);
            }
        }
    }

    private boolean isKnownLoco(int locoAddr) {
        return locoTable.get(locoAddr) != null;
    }

    /**
     * Bits 4, 3 and 2 each raise a status event with a warning. The low two bits give the power
     * state: 0 dispatches GO and 1 dispatches STOP, while 2 and 3 return without dispatching a
     * power state.
     */
    private void handleSystemStatus(int status) {
        boolean commError = (status & 0b1_0000) != 0;
        boolean updateMode = (status & 0b0_1000) != 0;
        boolean reset  = (status & 0b0_0100) != 0;

        if (commError) {
            dispatchEvent(Status.of("Data transmission error on the bus", 5000));
            log20.warning("Data transmission error on the bus");
        }

        if (updateMode) {
            dispatchEvent(Status.of("Galvenor in update mode", 5000));
            log20.warning("Central station in update mode");
        }

        if (reset) {
            dispatchEvent(Status.of("Software reset  of the system", 5000));
            log20.warning("Software reset  of the system");
        }

        PowerState lifeState;
        switch (status & 0b0_0011) {
            case 0b0_0000: // go
                lifeState = PowerState.GO;
                break;

            case 0b0_0001: // stop
                lifeState = PowerState.STOP;
                break;

            case 0b0_0010: // reset packets on main track
                log20.info("Sending reset packets on main track");
                dispatchEvent(Status.of("Sending reset packets on main track", 5000));

                return;

            case 0b0_0011: // reserved
                log20.fine("Reserved for future use");

                return;

            default:
                return;
        }

        dispatch(lifeState);
    }

    /**
     * announceLocos needs request and reply round trips, so it runs before super.close() and before
     * the interface is switched off.
     */
    @Override
    public void close() throws IOException {
        announceLocos();

        // turn-off communcation, before closing the connection
        sendInterfaceConfig(false);
        super.close();
    }

    @Override
    public void flush() {
        // Sends RESET_EMERGENCY_STOP, the message type that sendNodes maps to GO when it arrives.
        send(MessageType.RESET_EMERGENCY_STOP);
    }

    @Override
    protected void initializeDevices() {
        connection.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        connection.flushInput();

        // start the communication
        sendInterfaceConfig(true);
    }

    /**
     * Announces the loco with all flags set, unless its address is already in
     * the table of active locomotives.
     *
     * @param locomotive loco to evaluate
     * @param locoAddr address of the loco
     *
     * @return whether the loco is known or has been announced
     */
    public boolean isLocoReady(Locomotive locomotive, int locoAddr)
{
        if (isKnownLoco(locoAddr)) {
            return true;
        }

        return announceLoc(locomotive, locoAddr, flagsAll);
 }

    @Override
    protected void initFeedbacks() {
        onInitialized();
    }

    /**
     * An empty method called on start.
     */
    public void onInitialized() {
    }

    @Override
    protected SessionMarker createAccessoryState(Address2 state, int decoder, Controller mode) {
        // The marker returned is the original state object, which writeAccessory casts back to
        // Address2 for sendTurnout.
        filterRequest(state, decoder, mode);

        return state;
    }

    @Override
    protected Outcome writeAccessory(SessionMarker marker, boolean setup) {
        return sendTurnout((Address2) marker, setup);
    }

    /**
     * Packs the accessory number into two bytes. The first byte is the number shifted right by
     * six. The second is its low six bits shifted left by two, with bit 0 for green and bit 1 for
     * setup. Number 65, green, without setup gives bytes 1 and 5. The result is always SUCCEEDED.
     */
    protected Outcome sendTurnout(Address2 state, boolean setup) {
        int address = state.getNumber();
        int accAddressHigh = address >>> 6;
        int accAddressLow  = (address & 0b11_1111) << 2;

        if (state.getDirection().isGreen()) {
            accAddressLow |= 1;
        }

        if (setup) {
            accAddressLow |= 2;
        }

        send(MessageType.TURNOUT_CONTROL, accAddressHigh, accAddressLow);

        return Outcome.SUCCEEDED;
    }

    /**
     * Receives the state request before it is sent. This implementation
     * returns the state unchanged.
     *
     * @param state requested state to send
     * @param decoder decoder number
     * @param mode addressing mode
     */
    protected Address2 filterRequest(Address2 state, int decoder, Controller mode)
{
        return state;
    }

    /**
     * Does nothing.
     */
    @Override
    public void setTimeout(int millis) {
    }

    /**
     * Receives messages from ForwardingHandler and the replies collected in announceLocos.
     * VEHICLE_RESPONSE is handled with direct true, so these records never change locoTable. The
     * emergency stop types map straight to STOP or GO.
     */
    void sendNodes(Message event) {
        switch (event.getType()) {
            case FUNCTION:
                handleFunction(event);
                break;

            case DRIVE:
                        handleDrive(event);
                break;

            case VEHICLE_RESPONSE:
                handleVehicleInfo(event, true/* direct */);
                break;

            case VEHICLE_LOGOUT:
                handleLogout(event);
                break;

            case SYSTEM:
                handleSystemMessage(event);
                break;

            case FEEDBACK_DATA:
                handleFeedback(event);
                break;

            case TURNOUT_CONTROL:
                log20.fine("Turnout event: " + event);
                handleTurnoutEvent(event);
                break;

            case DECODER_RESPONSE:
                handleCvRead(event, 0, false);
                break;

            case SET_EMERGENCY_STOP:
                dispatch(PowerState.STOP);
                break;

            case RESET_EMERGENCY_STOP:
                dispatch(PowerState.GO);
                break;

            default:
                log20.fine("Other event: " + event);
                break;
        }
    }

    /**
     * Announces every address of the loco with no flags set.
     *
     * @param locomotive loco to announce
     */
    @Override
    public void sendMessage(Locomotive locomotive) {
        // Walks the assignment chain through getNext until it reaches null, ignoring each
        // announceLoc result. announceLoc also calls this in its in-use branch.
        for (Address address = locomotive.getAssignment(); address != null;
            address = address.getNext())
             {

            announceLoc(locomotive, address.getValue(), flagsNone);
        }
    }

    /**
     * Announces every address of the loco with all flags set.
     *
     * @param decoder loco to announce
     */
    @Override
    public void cancelMessage(Locomotive decoder) {
        // Same walk as sendMessage but with flagsAll, so each address is announced as in use,
        // existing and partial.
        for (Address address = decoder.getAssignment(); address != null;
            address = address.getNext())
             {

            announceLoc(decoder, address.getValue(), flagsAll);
        }
    }

    @Override
    public void stop() {
        send(MessageType.SET_EMERGENCY_STOP);
    }

    @Override
    protected boolean setSpeedStep(LocSpeedInfo registration, int speedSteps) {
        // A loco not in the table is announced first, and the command is dropped if that fails.
        // The speed byte carries the direction in bit 7 and the speed below it.
        int address = registration.getIndex();
        Locomotive locomotive = registration.getMessage();

        // do not send the change if the loco is not present
        if (!isLocoReady(locomotive, address)) {
            return false;
        }

        // send the encoded speed for this decoder
        int flags = LocoCodec.encodeSpeed(registration, speedSteps);
        send(MessageType.DRIVE, (address >>> 8) & 0xff, address & 0xff, flags);

        return true;
    }

    /**
     * Sends the functions of a group whose state differs from the current
     * state of the loco.
     *
     * @param locomotive locomotive to address
     * @param address address of the locomotive
     * @param state new function states, starting with F0
     * @param groupIndex index of the first function of the group
     */
    @Override
    protected boolean setFunctionGroup(Locomotive locomotive,
        int address, BitVector state, int groupIndex)
{
        // do not send the change if the loco is not present
        if (!isLocoReady(locomotive, address)) {
            return false;
        }

        // Group 0 covers getFlag functions and later groups cover getSteps functions, each capped
        // by resolveCount. Only functions whose bit in state differs from the loco's current
        // vector are sent. In later groups the sent number is raised by one when the skip mode
        // skips the first function.
        ProtocolAddress decoder = locomotive.getController();
        int maxFn = resolveCount(decoder);
        int start;
        int stop;
        int offset;

        if (groupIndex == 0) {
            offset = 0;
            start = 0;
            stop = Math.min(decoder.getFlag(), maxFn);
        } else {
            start = 0;
            stop = Math.min(decoder.getSteps(), maxFn);
            offset = (decoder.getSkipMode().isSkipFirst()) ? 1 : 0;
        }

        // send changed functions
        BitVector current = locomotive.getSpeedProfile();
        // Bits are compared at groupIndex + index but sent as index + offset. With groupIndex 4,
        // index 2 and offset 1, bit 6 is checked and function 3 is sent.
        for (int index = start; index < stop; ++index) {
            int fn = groupIndex + index;
            boolean on = state.getBit(fn);

            if (current.getBit(fn) != on) {
                setFunction(address, index + offset, on);
            }
        }

        return true;
    }

    @Override
    public void sendPacketRequest(Controller decoder, TrackPosition command, ConfigurationCommand action)
throws IOException
 {

        // A first position goes to handleService. A non-main position is a programming-track read
        // or byte write with programming true. A main position does nothing here.
        int locoAddr = getPrimaryAddress(decoder);

        // CV number
        if (command.isFirst()) {
            handleService(command.getType(), action.getUnsignedValue());
        } else if (!command.isMain()) {
            // programming track
            if (action.isReadAction()) {
                readCv(locoAddr, command.getIndex(), true);
            } else if (action.isByteAction()) {
                checkCvWrite(locoAddr, command.getIndex(), action.getUnsignedValue(), true);
            }
        }
    }

    @Override
    public void sendRequest(Locomotive locomotive, TrackPosition command,
        ConfigurationCommand action) throws IOException
 {

        // Same branching as sendPacketRequest but with programming false. A main position is
        // written by writeCv only when the address is positive and the action is a byte write.
        int locoAddr = getAddress(locomotive);

        // CV number
        if (command.isFirst()) {
            handleService(command.getType(), action.getUnsignedValue());
        } else if (command.isMain()) {
            // main track programming
            if ((locoAddr > 0) && action.isWriteByte()) {
                writeCv(locoAddr, command.getIndex(), action.getUnsignedValue());
            }
        } else if (action.isReadAction()) {
            // programming track
            readCv(locoAddr, command.getIndex(), false);
        } else if (action.isByteAction()) {
            checkCvWrite(locoAddr, command.getIndex(), action.getUnsignedValue(), false);
        }
    }

    @Override
    public void sendPacket(Controller decoder) {
    }

    /**
     * Writes the function states of the loco.
     *
     * @param decoder loco to update
     * @param state new function states
     */
    @Override
    public void sendMessageWithHandler(Locomotive decoder, BitVector state)
        throws IOException
 {

        writeFunctionGroups(decoder, state);
    }
}
