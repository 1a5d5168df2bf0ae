/*
 * Drives an S88 feedback device over a request/response channel. At start-up it reads the module
 * configuration, builds a module list for display, switches event listening on and fetches every
 * feedback state. After that, sendGameEvent routes each incoming packet by command to a decoder
 * that parses its byte records and passes states, values or addresses to inherited feedback
 * helpers. The config and the last event counter are volatile fields shared by the request path
 * and the event path. A gap in the event counter triggers a full feedback reload.
 */
package app.accessory;

import app.control.StreamPair;
import app.control.station.Feedback;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.project.Version;
import app.railway.control.ChildNode;
import app.railway.control.ElementId;
import app.railway.control.LocationRef;
import app.railway.control.Occupancy;
import app.railway.control.Polarity;
import accessory.FeedbackManager;
import app.util.DequeList;
import app.util.MapFactory;
import app.util.TextFormatter;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class S88Controller extends DeviceBase {
    private static Logger log16 = Logger.getLogger(S88Controller.class.getName());

    /**
     * Starts as Feedback.EMPTY so describeStatus works before any config reply arrives;
     * handleConfigResponse replaces the whole object rather than changing it.
     */
    private volatile Feedback config = Feedback.EMPTY;

    /**
     * The value -1 means no event counter has been seen yet, so checkFeedbackCounter skips its
     * first comparison.
     */
    private volatile int feedbackCounter = -1;

    public S88Controller(StreamPair streamPair, S88Provider provider) {
        super(streamPair, provider, 250);
    }

    private void requestConfig() {
        Packet response =
            requester.sendCommand(Command.GET_CONFIG_S88);
        // A null reply leaves the previous config unchanged.
        if (response != null) {
            handleConfigResponse(response);
        }
    }

    /**
     * Builds the firmware version prefixed with 'v', then the config bytes in parentheses
     * separated by '|'; with no firmware known and config bytes 2 and 0, the result is " (2|0)".
     */
    private String describeStatus() {
        StringBuilder desc = new StringBuilder();
        Version firmware = getInfo();
        if (firmware != null) {
            desc.append('v');
            firmware.appendTo(desc, "");
        }
        // Reads the volatile field once so the count and the bytes come from the same snapshot.
        Feedback c = config;
        desc.append(" (");
        int count = c.getCount();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                desc.append('|');
            }
            desc.append(c.getByte(i));
        }
        desc.append(')');
        return desc.toString();
    }

    private void setListening(boolean on) {
        // Start listening = 1
        if (requester.trySendCommand(Command.LISTEN, on ? 1 : 0)) {
            if (on) {
                log16.config("Start listening for S88 events");
            } else {
                log16.config("Stop listening for S88 events");
            }
        }
    }

    private void requestModules() {
        Packet response = requester.sendCommand(Command.GET_MODULES);
        // Without a module reply, only the status text is sent.
        if (response == null) {
            sendText(describeStatus());
            return;
        }
        // The first byte holds twice the module count. Type bytes start at offset 2 and module
        // numbers start at offset 2 + 2*count, with a two-byte stride. Example: a first byte of 4
        // gives 2 modules, with types at offsets 2 and 4 and numbers at offsets 6 and 8.
        int moduleCount = response.getByte(0) >> 1;

        DequeList modules = DequeList.withCapacity(moduleCount);

        int offset = moduleCount << 1;
        for (int i = 0; i < moduleCount; i++) {
            int pos = (i << 1) + 2;
            int module = response.getByte(offset + pos);
            LoDiType type = LoDiType.fromValue(response.getByte(pos));
            // Bus numbers are 1-based in list order.
            ElementId busNumber = ElementId.fromInt(i + 1);
            String name = getModuleName(module);
            Map<String, Object> properties = MapFactory.newHashMap(4);
            properties.put("module", module);
            properties.put("type", type);
            properties.put("ports", type.getChannels());
            // A module with no known name is shown as "???".
            if (name == null) {
                name = "???";
            }
            properties.put("name", name);
            modules.add(ModuleDescriptor.create(busNumber, properties, null));
        }
        sendDeviceData(ModuleGroup.createFrom(describeStatus(), modules));
    }

    private void handleAddressMessage(Packet res) {
        // The payload starts with a count byte, followed by five-byte records: sid, mod, a
        // two-byte address word and a state byte.
        int count = res.payloadLength();
        int pos = 0;
        if (count < 1) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("Address message too short " + res);
            }
            return;
        }
        count = res.getByte(pos++);
        if (count == 0) {
            log16.config("Empty address message");
            return;
        } else {
            FeedbackManager fm = getCurrentBlock();
            if (fm == null) {
                log16.warning("No address control available for feedbacks");
                return;
            }
            for (int i = 0; i < count; i++) {
                int sid = res.getByte(pos++);
                int mod = res.getByte(pos++);
                int addr = res.getWord(pos);
                pos += 2;
                int state = res.getByte(pos++);
                // Feedback number is sid*16 + mod - 15, so sid 1 mod 0 gives 1 and sid 2 mod 3
                // gives 20.
                int ff = (sid << 4) + mod - 15;
                ChildNode feedback = fm.getFeedbackAtOffset(ff);
                // The low 14 bits carry the address. When the state is non-zero, bit 15 selects
                // inverted polarity.
                int address = addr & 0x3FFF;
                // A non-zero state passes the address with its polarity. A zero state goes to
                // applyChainIndex with the address only.
                if (state > 0) {
                    Polarity polarity = (addr & 0x8000) != 0 ? Polarity.INVERTED : Polarity.NORMAL;
                    applyChainValue(feedback, address, polarity);
                } else {
                    applyChainIndex(feedback, address);
                }
            }
        }
    }

    /**
     * Joins two 7-bit fields into a 14-bit address, with the module bits high and the channel bits
     * low, and uses bit 7 of channel for polarity. Example: moduleInfo 2 and channel 0x85 give
     * address (2<<7)|5 = 261, inverted. When both 7-bit fields are zero, the result is no
     * occupancy.
     */
    private static Occupancy decodeAddress(int moduleInfo, int channel) {
        int modul = moduleInfo & 0x7F;
        int chan = channel & 0x7F;
        if (modul == 0 && chan == 0) {
            return Occupancy.none();
        }
        int address = (modul << 7) | chan;
        Polarity polarity = (channel & 0x80) == 0 ? Polarity.NORMAL : Polarity.INVERTED;
        return LocationRef.create(address, polarity);
    }

    private void handleChannelEvent(Packet res) {
        int count = res.payloadLength();
        int pos = 0;
        // Each record after the count byte is three bytes: sid, a command/channel byte and a data
        // byte.
        int recordCount = res.getByte(pos++);
        if (recordCount * 3 > count) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("Illegal record count (" + recordCount + ") in channel event " + res);
            }
        }
        // prevAddr holds the feedback number of a pending command 5, and 0 means nothing is
        // pending.
        int prevAddr = 0;
        int prevData = 0;
        for (int i = 0; i < recordCount; i++) {
            int sid = res.getByte(pos++);
            int chan = res.getByte(pos++);
            // high nibble is the command, low nibble the channel
            int cmd = chan >> 4;
            chan = chan & 0x0F;
            int data = res.getByte(pos++);
            // Uses the same numbering as address messages: sid*16 + channel - 15.
            int ff = (sid << 4) + chan - 15;
            switch (cmd) {
            case 3:
                if (log16.isLoggable(Level.FINE)) {
                    log16.fine("Current (" + ff + ") = " + data);
                }
                break;
            case 4:
                // Command 4 carries a single 7-bit address, so the module part is zero.
                applyToAddress(ff, decodeAddress(0, data));
                break;
            // first half of a two-record address, completed by command 6
            case 5:
                prevAddr = ff;
                prevData = data;
                break;
            case 6:
                // Command 6 completes an address only when its feedback matches the preceding
                // command 5. In either case the pending half is cleared.
                if (prevAddr == ff) {
                    Occupancy occupancy = decodeAddress(prevData, data);
                    applyToAddress(ff, occupancy);
                }
                prevAddr = 0;
                break;
            case 9:
                // Command 9 stores the data byte as the function value.
                setFunctionValue(ff, data);
                break;
            default:
                if (log16.isLoggable(Level.CONFIG)) {
                    log16.config("Module=" + sid + ", command=" + cmd + ", channel=" + chan + ", data=" + data);
                }
            }
        }
    }

    private void handleFeedbackRecords(Packet info) {
        int count = info.payloadLength();
        int pos = 0;
        int recordCount = info.getByte(pos++);
        if (recordCount * 3 > count) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("Illegal record count (" + recordCount + ") in feedback event " + info);
            }
        }
        for (int i = 0; i < recordCount; i++) {
            int sid = info.getByte(pos++);
            int chan = info.getByte(pos++);
            int data = info.getByte(pos++);
            // Numbering here is (sid-1)*16 + channel, unlike channel events: sid 1 channel 3 gives
            // 3, and sid 2 channel 0 gives 16.
            int ff = ((sid - 1) << 4) + chan;
            setFunctionState(ff, data != 0);
            if (log16.isLoggable(Level.FINER)) {
                log16.finer("Feedback module=" + sid + ", port=" + chan + ", value=" + data);
            }
        }
    }

    private void handleFeedbackEvent(Packet info) {
        int count = info.payloadLength();
        if (count < 1) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("Feedback message too short " + info);
            }
            return;
        }
        handleFeedbackRecords(info);
        // The packet address carries the event counter, which is checked after the records are
        // applied.
        checkFeedbackCounter(info.getAddress());
    }

    private void handleFeedbacks(Packet info) {
        int count = info.payloadLength();
        if (count < 1) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("Feedbacks message too short " + info);
            }
            return;
        }
        int pos = 0;
        int recordCount = info.getByte(pos++);
        // After the count byte, each record is three bytes: number, high byte and low byte. A
        // payload too short for the stated count drops the whole message.
        if (recordCount * 3 > count - 1) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("Illegal record count (" + recordCount + ") in feedbacks " + info);
            }
            return;
        }
        for (int i = 0; i < recordCount; i++) {
            int ff = info.getByte(pos++);
            int hi = info.getByte(pos++);
            int lo = info.getByte(pos++);
            // Combines the two bytes into a 16-bit state; hi 0x01 with lo 0x80 gives 384.
            int state = (hi << 8) | lo;
            setFunctionValue(ff, state);
            if (log16.isLoggable(Level.FINER)) {
                log16.finer(TextFormatter.toBinary(state, 16, "Feedback (" + ff + ") : "));
            }
        }

    }

    private void handleConfigResponse(Packet res) {
        if (res.payloadLength() < 2) {
            log16.warning("Response on GetConfig too small");
            return;
        }
        int m1 = res.getByte(0);
        int m2 = res.getByte(1);
        if (log16.isLoggable(Level.CONFIG)) {
            log16.config("Get S88 modules: 1=" + m1 + ", 2=" + m2);
        }
        // Only the first two payload bytes are kept.
        config = Feedback.ofValues(new int[] { m1, m2 });

    }

    private void handleRailCom(Packet packet) {
        int total = packet.payloadLength();
        // Five header bytes are required: type, subaddress, channel and a two-byte address word.
        if (total < 5) {
            if (log16.isLoggable(Level.WARNING)) {
                log16.warning("RailCom message too short " + packet);
            }
            return;
        }
        int pos = 0;
        int responseType = packet.getByte(pos++);
        int subaddr = packet.getByte(pos++);
        int channel = packet.getByte(pos++);
        int address = packet.getWord(pos) & 0x3FFF;
        pos += 2;
        // This feedback number is used only in log messages.
        int feedback = ((subaddr) << 4) + (channel & 0x0F) - 15;
        switch (responseType) {
        case 1:
            int ack_data = -1;
            // The optional word at offset 5 is read only when the payload has more than 6 bytes.
            if (total > 6) {
                ack_data = packet.getWord(pos);
            }
            // ACK broadcasts -128 as the third argument, while NACK below broadcasts -1.
            broadcastState(address, ack_data, -128);
            if (log16.isLoggable(Level.FINE)) {
                log16.fine("RailCom ACK for vehicle " + address + " on feedback " + feedback);
            }
            break;
        case 2:
            int nack_data = -1;
            if (total > 6) {
                nack_data = packet.getWord(pos);
            }
            broadcastState(address, nack_data, -1);
            if (log16.isLoggable(Level.FINE)) {
                log16.fine("RailCom NACK for vehicle " + address + " on feedback " + feedback);
            }
            break;
        case 17:
            // Type 17 reads a value byte at offset 5, plus a raw word at offsets 6–7 when the
            // payload has more than 7 bytes.
            if (total > 5) {
                int value = packet.getByte(pos);
                int value_raw = -1;
                if (total > 7) {
                    value_raw = packet.getWord(pos + 1);
                }
                broadcastState(address, value_raw, value);
                if (log16.isLoggable(Level.FINE)) {
                    log16.fine("RailCom read for vehicle " + address + " with value " + value + " on feedback " + feedback);
                }
            }
            break;
        case 20: // 0x14
            if (total > 8) {
                // Type 20 logs a four-byte value from offset 5 and broadcasts nothing.
                int raw = packet.getInt(5);
                if (log16.isLoggable(Level.FINE)) {
                    log16.fine("RailCom read for vehicle " + address + TextFormatter.toHexLong(raw, 4, " with value 0x") + " on feedback " + feedback);
                }
            }
            break;
        case 3:
            if (log16.isLoggable(Level.FINE)) {
                log16.fine("RailCom Busy for vehicle " + address + " on feedback " + feedback);
            }
            break;
        default:
            if (log16.isLoggable(Level.FINE)) {
                log16.fine("Unknown RailCom for vehicle " + address + " with type " + responseType);
            }
        }
    }

    /**
     * Always stores the new counter first. The counter wraps modulo 256, so after 255 the next
     * expected value is 0. Any gap or repeat re-reads all feedbacks.
     */
    private void checkFeedbackCounter(int counter) {
        int prev = feedbackCounter;
        feedbackCounter = counter;
        if (prev >= 0) {
            int next = (prev + 1) % 256;
            if (next != counter) {
                if (log16.isLoggable(Level.CONFIG)) {
                    log16.config("Expected " + next + " for feedback event counter, but actual was " + counter);
                }
                try {
                    requestFeedbacks();
                } catch (Exception ex) {
                    // the request may fail with an undeclared IOException
                    if (ex instanceof IOException) {
                        // Any other exception is rethrown unchanged.
                        handleIOException((IOException) ex);
                    } else {
                        throw ex;
                    }
                }
            }
        }
    }

    @Override
    protected void initFeedbacks() {
        // The config is read first so the status text built by requestModules includes it.
        // Listening is switched on before the full read so later changes arrive as events.
        requestConfig();
        requestModules();
        setListening(true);
        requestFeedbacks();
    }

    public void requestFeedbacks() {
        Packet response = requester.sendCommand(Command.GET_FEEDBACKS);
        if (response != null) {
            handleFeedbacks(response);
        }
    }

    @Override
    protected void sendGameEvent(Packet packet) {
        switch (packet.getCommand()) {
        case EVENT_FEEDBACKS:
            handleFeedbackEvent(packet);
            break;
        case SEND_CHANNELS:
            handleChannelEvent(packet);
            break;
        case SEND_RAILCOM:
            handleRailCom(packet);
            break;
        case SEND_ADDRESSES:
            handleAddressMessage(packet);
            break;
        // Feedback and config replies that arrive as events go through the same handlers as the
        // direct request replies.
        case GET_FEEDBACKS:
            handleFeedbacks(packet);
            break;
        case GET_CONFIG_S88:
            handleConfigResponse(packet);
            break;
        default:
            log16.fine("Unknow event: " + packet);
            break;
        }
    }

    @Override
    public void close() throws IOException {
        // Listening is switched off while the connection is still open, before the base close.
        setListening(false);
        super.close();
    }
}
