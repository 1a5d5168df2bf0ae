/*
 * Talks to an accessory controller device through a request/response requester. At start-up it
 * reads the operator modules on two buses, then the handler list, then the accessory list, filling
 * three tables and forwarding descriptions to the rest of the application. While running it turns
 * accessory state changes into aspect or LED commands and reports the state back once they are
 * sent. It keeps the device clock in step by pushing the time whenever the clock reports a time or
 * running change. The command path reads the tables, so it depends on the start-up reads having
 * filled them.
 */
package app.accessory;

import app.project.Version;
import app.railway.control.AccessoryDeviceType;
import app.railway.control.AccessoryState2;
import app.railway.control.AccessoryState4;
import app.railway.control.Clock;
import app.railway.control.Controller;
import app.railway.control.Descriptor;
import app.railway.control.DeviceCategory;
import app.railway.control.ElementId;
import app.railway.control.LedColor;
import app.railway.control.LightType;
import app.railway.control.OutputValue;
import app.railway.control.Signal2;
import app.railway.control.StateValue;
import app.control.DeviceUtils;
import app.control.StreamPair;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.device.model.NodeList;
import app.station.listeners.DisplayListener;
import app.util.DequeList;
import app.util.MapFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class AccessoryController extends DeviceBase
{
    private static Logger logger = Logger.getLogger(AccessoryController.class.getName());

    /**
     * Filled at start-up by requestHandlers, requestOperators and requestAccessories; read while
     * building accessories and when sending commands.
     */
    private final HandlerTable handlers = new HandlerTable();
    private final OperatorTable operators = new OperatorTable();
    private final AccessoryTable accessories = new AccessoryTable();

    private final Clock clock = getGameState().getTrackState().getClock();
    /**
     * Registered on the clock in afterStart and removed in clearQueue, so time is pushed only
     * while the session runs.
     */
    private final DisplayListener listener;

    public AccessoryController(StreamPair streams, AccessoryFactory factory)
    {
        super(streams, factory, 250);
        listener = new SyncListener(this, factory);
    }

    // =========================================================================

    private void requestAccessories()
    {
        logger.config("Request accessories");
        // A null packet means no reply; in that case the accessory table is left as it was.
        final Packet packet = requester.sendCommand(Command.GET_ACCESSORIES);

        if(packet != null)
        {
            // Payload layout: version, count, then 4 bytes per accessory (operator address high,
            // operator address low, handler id, output).
            // payload offset: getByte already skips the 3-byte header
            final int offset = 0;
            final int version = packet.getByte(offset + 0);
            final int total = packet.getByte(offset + 1);
            final DequeList<Accessory> accessory = DequeList.withCapacity(total);
            // Entries start right after the version and count bytes.
            int offset2 = offset + 2;
            // Size of the first name batch, 32 per request at most.
            int limit = Math.min(total, 32);
            int nameAdr = 0;
            String[] names = null;

            for(int count = 0; count < total; count ++)
            {
                // Java evaluates operands left to right, so the first byte read becomes the high
                // byte: bytes 0x01, 0x2C give 300.
                final int opAdr = (packet.getByte(offset2 ++) << 8) | packet.getByte(offset2 ++);
                // Unknown handler ids yield Handler.NONE rather than null.
                final Handler handler = handlers.getHandler(packet.getByte(offset2 ++));
                final int output = packet.getByte(offset2 ++);
                final Operator operator = operators.operatorAt(opAdr);
                final String name;

                // Names are requested in batches of 32
                if(count % 32 == 0)
                {
                    // Fetches the next batch whenever count reaches a multiple of 32. For 70
                    // accessories the batches cover 0–31, 32–63 and 64–69, with limit dropping to
                    // 6 for the last one.
                    names = readAccessoryNames(nameAdr, limit);
                    nameAdr += limit;
                    limit = Math.min(total - nameAdr, 32);
                }

                // Falls back to ??? when the batch request failed or returned fewer names than
                // were asked for.
                name = names != null && count % 32 < names.length ? names[count % 32] : "???";
                accessory.add(new Accessory(count, opAdr, output, handler, operator, name));
            }

            // The table is replaced before descriptors are sent, so lookups made afterwards see
            // the new list.
            accessories.setAccessories(version, accessory);
            sendAccessories(accessory);

            if(logger.isLoggable(Level.CONFIG))
            {
                logger.config("Accessory count=" + total);
            }
        }
    }

    // -------------------------------------------------------------------------

    private static int colorMask(LedColor color)
    {
        // Maps each LED color to one of the top four bits of the control byte; any other color
        // sets all four (0xF0). The low bits are left free for brightness.
        final int mask;

        switch(color)
        {
            case RED:
                mask = 0x80;
                break;
            case GREEN:
                mask = 0x40;
                break;
            case BLUE:
                mask = 0x20;
                break;
            case WHITE:
                mask = 0x10;
                break;
            default:
                mask = 0xF0;
                break;
        }

        return mask;
    }

    // -------------------------------------------------------------------------

    private void addOperators(int platine, DequeList<Operator> operators)
    {
        // A null module list (no reply) adds nothing for this bus.
        final List<OperatorType> devices = readModules(platine);

        if(devices != null)
        {
            int index = 0;
            // Bus 1 starts at address 0 and bus 2 at 100. Each module's base then moves up by its
            // type's bit count, so a 16-bit module at 100 is followed by the next one at 116.
            int baseAdr = (platine - 1) * 100;

            for(final OperatorType t : devices)
            {
                // Names are fetched with one request per module; a missing reply shows as ???.
                final String typeName = readOperatorName(platine, index);
                final String name = typeName != null ? typeName : "???";

                operators.add(new Operator(platine, index, t, baseAdr, name));
                index ++;
                baseAdr += t.getBits();
            }
        }
    }

    // -------------------------------------------------------------------------

    private void sendOperators(List<Operator> operators)
    {
        final int size = operators.size();
        final DequeList<ModuleDescriptor> descriptors = DequeList.withCapacity(size);

        for(final Operator a : operators)
        {
            // Packs the bus into the upper 16 bits and the module index into the lower, e.g. bus
            // 2, index 3 gives 0x20003; the shown module number is index + 1.
            final ElementId elementId = ElementId.fromInt(a.getBus() << 16 | a.getIndex());
            final Map<String, Object> properties = MapFactory.<String, Object> newHashMap(4);
            properties.put("bus", a.getBus());
            properties.put("module", a.getIndex() + 1);
            properties.put("name", a.getTypeName());
            properties.put("description", a.getDescription());

            descriptors.add(ModuleDescriptor.create(elementId, properties, null));
        }

        final StringBuilder builder = new StringBuilder();
        // The summary text is the device version, if known, followed by the operator count, e.g.
        // just ", Ops=5" when no version is available.
        final Version version = getInfo();

        if(version != null)
        {
            version.appendTo(builder, "");
        }

        builder.append(", Ops=").append(size);
        sendDeviceData(ModuleGroup.createFrom(builder.toString(), descriptors));
    }

    // -------------------------------------------------------------------------

    private boolean setLed(int address, Signal2 signal, LightType lightType, AccessoryState2 state)
    {
        // RGB lights send all three components plus a white value in one command; other lights
        // send a single color and brightness.
        if(lightType.isRgb())
        {
            final int r = lightType.extractComponent(0, state, 10);
            final int g = lightType.extractComponent(1, state, 10);
            final int b = lightType.extractComponent(2, state, 10);
            // Native command for setting RGB
            final int white = r & g & b;

            // Bits 8–9 of each component go into two-bit fields of one byte (red highest, white
            // lowest), followed by the full values. White is the bitwise AND, so with r = g = b =
            // 1023 it is 1023 too and the packed byte is 0xFF.
            return requester.trySendCommand(Command.SET_LED, address, 129, (((r >>> 8) << 6) | ((g >>> 8) << 4) | ((b >>> 8) << 2) | (white >>> 8)), r, g, b, white);
        }

        // Set LED color (zero for unlit)
        final LedColor c = signal.getPosition();
        // On/off lights use full (1023) or zero brightness; dimmable ones take the first
        // component.
        final int brightness = lightType.isOnOff() ? state.isActive() ? 1023 : 0 : lightType.extractComponent(0, state, 10);
        // The color mask carries the top two brightness bits in its low bits: red at 1023 gives
        // 0x80 | 3 = 0x83.
        final int b = colorMask(c) | (brightness >>> 8);

        return requester.trySendCommand(Command.SET_LED, address, 134, b, brightness);
    }

    // ------------------------------------------------------------------------

    private void requestHandlers()
    {
        logger.config("Request handlers");
        // No reply leaves the handler table unchanged.
        final Packet packet = requester.sendCommand(Command.GET_HANDLER_LIST);

        if(packet != null)
        {
            // Payload layout: count, then 4 bytes per handler (id, aspects, outputs, type code).
            // payload offset: getByte already skips the 3-byte header
            int offset = 0;
            final int total = packet.getByte(offset ++);
            final DequeList<Handler> handlers = DequeList.withCapacity(total);

            for(int count = 0; count < total; count ++)
            {
                final int handlerAdr = packet.getByte(offset ++);
                final int aspects = packet.getByte(offset ++);
                final int outputs = packet.getByte(offset ++);
                final HandlerType type = HandlerType.fromCode(packet.getByte(offset ++));
                // One extra request per handler fetches its name; a missing reply shows as ???.
                final String cmdName = readHandlerName(handlerAdr);
                final String name = cmdName != null ? cmdName : "???";

                handlers.add(new Handler(handlerAdr, aspects, outputs, type, name));
            }

            // Replaces the whole table, so handlers absent from this reply disappear.
            this.handlers.setHandlers(handlers);

            if(logger.isLoggable(Level.CONFIG))
            {
                logger.config("Handler count=" + total);
            }
        }
    }

    // -------------------------------------------------------------------------

    private void sendAccessories(List<Accessory> accessories)
    {
        final DequeList<Descriptor> list = DequeList.withCapacity(accessories.size());

        for(final Accessory a : accessories)
        {
            final int adr = a.getIndex();
            // Accessory element ids use 0xC000 plus the zero-based index; the label shows the
            // index one-based.
            final ElementId elementId = ElementId.fromInt(0xC000 | adr);

            final StringBuilder builder = new StringBuilder();
            builder.append(adr + 1);
            builder.append(" : ");

            final Operator operator = a.getOperator();
            final Handler handler = a.getHandler();
            int offset = a.getOutput();

            if(operator != null)
            {
                builder.append(operator.getType().getLabel());

                if(operator.hasDescription())
                {
                    builder.append(" '").append(operator.getDescription()).append('\'');
                }

                // Makes the output number relative to the operator's base address, e.g. output 105
                // on an operator at 100 shows as 5.
                offset -= operator.getAddress();
            }

            builder.append(" (").append(offset).append('-');

            if(handler.isValid())
            {
                // A valid handler shows its full output range, e.g. offset 5 with two outputs
                // gives (5-6), followed by the handler and accessory names.
                builder.append(offset + handler.getOutputs() - 1).append(") = ").append(handler.getDescription());

                if(a.hasDescription())
                {
                    builder.append(" '").append(a.getDescription()).append('\'');
                }
            }
            else
            {
                // Handlers with a negative id, such as Handler.NONE, get a two-output range and no
                // accessory name.
                builder.append(offset + 1).append(')');
            }

            list.add(new Descriptor(DeviceCategory.ACCESSORY, elementId, builder.toString(), handler.getDescription()));
        }

        sendNodes(NodeList.copyOf(list));
    }

    // -------------------------------------------------------------------------

    private void requestOperators()
    {
        logger.config("Request operators");
        final DequeList<Operator> operators = DequeList.empty();
        // Bus 1 is read before bus 2, so bus 1 operators come first in the list.
        addOperators(1, operators);
        addOperators(2, operators);
        // The table is filled before handlers and accessories are read, since accessories look
        // their operator up in it.
        this.operators.setOperators(operators);
        sendOperators(operators);
    }

    // -------------------------------------------------------------------------

    private String[] readAccessoryNames(int firstAdr, int batchSize)
    {
        // A batch size of zero or less means no names remain, so no request is sent.
        if(batchSize <= 0)
            return null;

        final int[] arguments = new int[batchSize + 1];
        arguments[0] = batchSize;

        for(int count = 0; count < batchSize; count ++)
        {
            // Arguments are the batch size followed by each address, e.g. first 32 and size 3 give
            // [3, 32, 33, 34].
            arguments[count + 1] = count + firstAdr;
        }

        final Packet response = requester.sendCommand(Command.GET_ACCESSORY_NAMES, arguments);
        // Null when there is no reply; the caller copes with a null or shorter array.
        return response != null ? response.getStrings(0) : null;
    }

    // -------------------------------------------------------------------------

    private String readOperatorName(int bus, int adr)
    {
        final Packet packet = requester.sendCommand(Command.GET_OPERATOR_NAME, bus, adr);
        return packet != null ? packet.getTextAt(0) : null;
    }

    // -------------------------------------------------------------------------

    private void setTime(int totalMinutes, int rate)
    {
        requester.trySendCommand(Command.SET_TIME, (totalMinutes >> 9) & 0xFF, (totalMinutes >> 1) & 0xFF, rate);
    }

    // -------------------------------------------------------------------------

    private String readHandlerName(int adr)
    {
        final Packet packet = requester.sendCommand(Command.GET_HANDLER_NAME, adr);

        if(packet != null)
        {
            final String name = packet.getTextAt(0);
            // Keeps only the text before the first '|', e.g. 'Signal|extra' becomes 'Signal'; text
            // without '|' is returned whole.
            final int separator = name.indexOf('|');
            return separator >= 0 ? name.substring(0, separator) : name;
        }

        return null;
    }

    // -------------------------------------------------------------------------

    private final List<OperatorType> readModules(int bus)
    {
        final Packet packet = requester.sendCommand(Command.GET_DEVICES, bus);

        // Null when the device does not answer, which addOperators treats as an empty bus.
        if(packet == null)
            return null;

        // payload offset: getByte already skips the 3-byte header
        int offset = 0;
        final int total = packet.getByte(offset ++);
        final DequeList<OperatorType> operators = DequeList.withCapacity(total);
        // Counts the bytes that belong to the current module.
        int bits = 0;

        for(int count = 0; count < total; count ++)
        {
            final int next = packet.getByte(offset ++);

            bits ++;

            // The high bit marks the last byte of a module
            if((next & 0x80) != 0)
            {
                // The byte count and the closing byte together choose the type, e.g. bytes 0x01,
                // 0x81 make one module of two bytes closed by 0x81. Bytes after the last high-bit
                // byte form no module.
                final OperatorType t = OperatorTable.typeOf(bits, next);
                operators.add(t);
                bits = 0;
            }
        }

        if(logger.isLoggable(Level.CONFIG))
        {
            logger.config("Bus " + bus + ", operators=" + operators.size());
        }

        return operators;
    }

    // =========================================================================

    @Override
    protected void initLocomotives() throws IOException
    {
        // Operators and handlers must both be read before accessories, which look up each of them;
        // reordering would leave accessories with unresolved operators or Handler.NONE.
        super.initLocomotives();
        requestOperators();
        requestHandlers();
        requestAccessories();
    }

    /**
     * Left empty, so no feedback setup is done for this device.
     */
    @Override
    protected void initFeedbacks()
    {
    }

    @Override
    protected void afterStart()
    {
        super.afterStart();
        // The listener is added before the first send so later clock changes are not missed;
        // sendTime then pushes the current time right away.
        clock.addTickListener(listener);
        sendTime();
    }

    @Override
    protected void clearQueue()
    {
        // The listener is removed first so no time push is attempted while the queue is being
        // cleared.
        clock.removeTickListener(listener);
        super.clearQueue();
    }

    // =========================================================================

    void sendTime()
    {
        // Rate 0 is sent while the clock is stopped; otherwise the configured speed factor is
        // sent.
        setTime(clock.getDayTime(), !clock.isRunning() ? 0 : clock.getTimeConfig().getFactor());
    }

    // =========================================================================

    @Override
    protected void sendGameEvent(Packet event)
    {
    }

    @Override
    public final void sendPacketWithDataAndRetry(Controller send, StateValue state, int retriesLeft)
    {
        // Only accessories of this device's own type are handled here; everything else goes to the
        // base class.
        if(send.getDeviceType() == AccessoryDeviceType.SC_ACCESSORY)
        {
            removeFromController(send, state);
            boolean result = true;
            final ElementId modules = send.getId();
            final boolean valid = modules.isValid();
            // The first byte of the element id is the device address; -1 marks an id that is not
            // valid.
            final int address = valid ? modules.byteAt(0) : -1;

            if(valid)
            {
                if(!(send instanceof Signal2))
                {
                    // Non-signal accessories are sent as the list of output steps from
                    // DeviceUtils, one SET_ASPECT command per step.
                    final List<OutputValue> outputs = DeviceUtils.getSteps(send, state, 8);

                    for(final OutputValue v : outputs)
                    {
                        if(!requester.trySendCommand(Command.SET_ASPECT, 1, address, v.getValue()))
                        {
                            // Break as soon as failure
                            result = false;
                            break;
                        }
                    }
                }
                else
                {
                    final Signal2 signal = (Signal2)send;
                    final LightType lightType = signal.getStyle();
                    final AccessoryState2 aspectState = (AccessoryState2)state;

                    if(lightType.isOnOff())
                    {
                        // On/off signals send aspect 1 when active and 0 otherwise.
                        final int code = aspectState.isActive() ? 1 : 0;
                        result = requester.trySendCommand(Command.SET_ASPECT, 1, address, code);
                    }
                    else
                    {
                        result = setLed(address, signal, lightType, aspectState);
                    }
                }
            }

            // When the accessory lacks the FEEDBACK option, the state is reported back here after
            // a pause sized by its output count; a failed send skips this.
            if(result && !send.getOptions().contains(AccessoryState4.FEEDBACK))
            {
                // Looks the accessory up by device address; an out-of-range address or zero size
                // falls back to the table's version value.
                final int count = accessories.getOutputCount(address);
                sleep(count);
                sendToController(send, state);
            }
        }
        else
        {
            super.sendPacketWithDataAndRetry(send, state, retriesLeft);
        }
    }

    // =========================================================================

    @Override
    protected boolean setAccessoryBits(Controller send, int address, int packedState)
    {
        // Callers pass one-based addresses, and the device command takes them zero-based.
        final int hsiAddress = address - 1;
        // The delay is the primary address divided by ten. For example, 1200 gives 120 and uses
        // SET_ASPECTD, while 3000 gives 300, which does not fit in a byte, so plain SET_ASPECT is
        // sent without a delay.
        final int delay = getPrimaryAddress(send) / 10;

        if(delay < 256)
        {
            // Delay fits in one byte - set aspect with <address> <aspect number> <delay>
            return requester.trySendCommand(Command.SET_ASPECTD, 1, hsiAddress, packedState, delay);
        }

        return requester.trySendCommand(Command.SET_ASPECT, 1, hsiAddress, packedState);
    }
}
