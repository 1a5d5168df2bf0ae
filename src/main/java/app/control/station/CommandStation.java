/*
 * Drives a command station by sending XML requests and handling XML events over a
 * FeedbackListener. Each request is written with a StringXmlWriter, sent with sendAndAwait and
 * parsed as a Dsi2Response. Unsolicited messages come back through FeedbackListener into
 * handleResponse, then dispatchEvent and the per-element handlers. initLocomotives fills the
 * shared systems list, either all systems or only the configured one, before anything else can
 * work. Every command first looks up its module by function group through getSystem and stops or
 * fails when none is found, so the list must be filled first.
 */
package app.control.station;

import app.control.AbstractDecoderController;
import app.control.ProtocolDevicePair;
import app.control.LocSpeedInfo;
import app.control.Outcome;
import app.control.PowerState;
import app.control.StreamPair;
import app.device.model.ModuleDescriptor;
import app.device.model.ModuleGroup;
import app.railway.control.Address;
import app.railway.control.Address2;
import app.railway.control.AccessoryState3;
import app.railway.control.AddressChain;
import app.railway.control.Assignable;
import app.railway.control.BitVector;
import app.railway.control.Controller;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.IndexedTable;
import app.railway.control.Locomotive;
import train.net.protocol.DecoderProtocol;
import train.net.protocol.Protocol;
import train.net.protocol.ProtocolAddress;
import app.util.ImmutableList2;
import app.util.ListFactory;
import app.util.MapFactory;
import app.util.Status;
import app.util.TriState;
import app.xml.StringXmlWriter;
import app.xml.XmlNode;
import app.xml.XmlOutput;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of a driver that controls a command station with XML based
 * requests and events.
 * <p>
 * The current implementation supports only one subsystem (module) of a
 * command station. The module can be selected by its system ID or will be
 * automatically selected.
 * </p>
 * 
 */
public final class CommandStation extends AbstractDecoderController<ProtocolDevicePair> {

    private static Logger logger = Logger.getLogger(CommandStation.class.getName());

    /**
     * The version info. The value is retrieved during the initialization.
     * 
     * @see #queryVersion()
     */
    private volatile String version;

    /** Info about all modules connected to the command station. */
    private volatile ModuleInfoList systems = ModuleInfoList.EMPTY;

    /** The ID to use. If 0 all systems are queried. */
    private final int systemId;

    /**
     * The feedback connection to receive feedback events.
     */
    private final FeedbackListener feedbackHandler;

    /**
     * Loco addresses below this limit are sent with the short-address protocol code and all others
     * with the long-address code; see newLocoRequest.
     */
    private final int shortAddressLimit;

    /**
     * Create a new driver instance
     * <p>
     * If the systemId of the device is 0 all systems will be queried, else only
     * the system with the supplied ID.
     * </p>
     * 
     * @param pair
     *            the streams pair used
     * @param device
     *            the device settings
     */
    public CommandStation(final StreamPair pair, final Dsi2Device device) {
        super(device, 16127, 2048);
        // A listener value of 0 makes initLocomotives query every system, and any other value
        // restricts queries and incoming events to that system ID.
        systemId = device.getListener();
        shortAddressLimit = device.getLongAddress();
        device.clear();
        feedbackHandler = new FeedbackListener(this, pair, device);
    }

    /**
     * Query the feedback state of all buses of the feedback module. Each bus
     * gets the number of channels of the buses before it as offset.
     */
    private void queryFeedbackBuses() {
        // Bus offsets accumulate in list order. For example, with bus A covering 1 to 16 and bus B
        // covering 1 to 8, B's address 3 becomes channel 19. Ranges with a count of zero or less
        // are neither queried nor counted.
        final ModuleInfo module = getSystem(FunctionGroup.FEEDBACK);
        if (module == null) {
            return;
        }
        final int systemId = module.getBaseAddress();
        final Collection<FeedbackBusRange> ranges = module.getChannels();

        int buses = 0;
        /* Now we are sending the query for general feedback events on the bus level */
        for (final FeedbackBusRange range : ranges) {
            int count = range.getCount();

            if (count > 0) {
                final Dsi2Response response = queryFeedbackBus(systemId, range.getBus());
                if (response != null) {
                    XmlNode node = response.getFirstNode();
                    if (node != null && "FeedbackBus".equals(node.getName())) {
                        handleFeedbackEvents(node.getChildren(), buses);
                    }
                }
                buses += count;
            }
        }
    }

    /**
     * Query all systems and update the internal system information.
     */
    private void querySystems() {
        // The query names no system, so the SystemList reply replaces the whole module list;
        // without a matching reply the previous list is kept.
        XmlOutput request = createRequest(20);
        request.openTagClosed("Query");
        request.emptyElement("System");
        request.closeTag("Query");

        Dsi2Response response = sendRequest(request);
        if (response != null) {
            XmlNode node = response.getFirstNode();
            if (node != null && "SystemList".equals(node.getName())) {
                parseSystems(node.getChildren());
            }
        }
    }

    private Dsi2Response queryFeedbackBus(int system, String ref) {
        XmlOutput request = newRequest("Query", system);
        request.openTag("FeedbackBus");
        request.attribute("Bus", ref);
        request.endCurrentTag();
        request.closeTag("Query");

        return sendRequest(request);
    }

    private Dsi2Response sendRequest(final XmlOutput request) {
        // Callers treat a null response as no answer and leave their state unchanged.
        Dsi2Message requestMsg = Dsi2Message.fromString(request.toString());
        Dsi2Response response = Dsi2Response.fromMessage(feedbackHandler.sendAndAwait(requestMsg));
        return response;
    }

    private ModuleInfo parseSystem(XmlNode node) {
        // Missing attributes fall back to defaults rather than rejecting the system, so
        // parseSystem never returns null.
        final int id = node.getAttributeIntOrDefault("Id", 0);
        int base = node.getAttributeIntOrDefault("Type", 0);
        final String name = node.getAttributeOrDefault("Name", "???");
        final String protocol = node.getAttributeOrDefault("Port", "?");
        final boolean active = node.getAttributeBoolOrDefault("Active", false);
        final EnumSet<FunctionGroup> groups = EnumSet.noneOf(FunctionGroup.class);
        ImmutableList2<FeedbackBusRange> ranges = ImmutableList2.empty();

        XmlNode subNode = node.findChild("Version");
        String version = "";
        if (subNode != null) {
            version = subNode.getAttributeOrDefault("Text", "");
        }

        subNode = node.findChild("FunctionGroups");
        if (subNode != null) {
            for (final XmlNode sub : subNode.getChildren()) {
                if ("FunctionGroup".equals(sub.getName())) {
                    String group = sub.getAttribute("Name");
                    if (group != null) {
                        try {
                            // Names are upper-cased before the lookup, so "Feedback" maps to
                            // FEEDBACK; unknown names throw IllegalArgumentException, are logged,
                            // and are skipped. Only the FEEDBACK group supplies bus ranges, and a
                            // later FEEDBACK entry replaces earlier ranges.
                            final FunctionGroup groupConstant = Enum.valueOf(FunctionGroup.class,
                                    group.toUpperCase());

                            groups.add(groupConstant);
                            if (groupConstant == FunctionGroup.FEEDBACK) {
                                ranges = parseFeedbackBuses(sub.getChildren());
                            }
                        } catch (IllegalArgumentException iae) {
                            logger.config("Unknown functionGroup " + group);
                        }
                    }
                }
            }
        }

        return new ModuleInfo(id, base, name, protocol, active, version, groups, ranges);
    }

    /**
     * Create a new request without any child nodes.
     * <p>
     * The method is used to send global commands like querying the systems or to
     * create the starting point of the commands to send.
     * </p>
     * 
     * @param command
     *            the command type to use
     * @param base
     *            the system ID; if negative no system will be added
     * @return the request to initialize
     */
    private XmlOutput newRequest(String command, int base) {
        XmlOutput request = createRequest(64);
        // In both branches the command's start tag is complete, so children can follow; the caller
        // must add closeTag(command).
        if (base >= 0) {
            XmlOutput node = request.openTag(command);
            node.attribute("System", base);
            node.endStartTag();
        } else {
            request.openTagClosed(command);
        }

        return request;
    }

    /**
     * Create a new request for a specific switch address.
     * <p>
     * A sub node with the name "Decoder" will be opened with the address and
     * the protocol.
     * </p>
     * 
     * @param command
     *            the command: set the new state, query the current state
     * @param base
     *            the system ID; if negative no system will be added
     * @param protocol
     *            the protocol type to use
     * @param address
     *            the decoder address
     * @return the prepared request to be later send
     */
    private XmlOutput newDecoderRequest(String command, int base, DecoderProtocol protocol, Address2 address) {
        XmlOutput request = newRequest(command, base);
        // The Decoder start tag is left open so the caller can add a Port attribute or end it, and
        // then close Decoder and the command.
        request.openTag("Decoder");
        request.attribute("Address", address.getNumber());
        request.attribute("Protocol", ProtocolUtils.protocolCode(protocol));

        return request;
    }

    /**
     * Create a new request for a specific locomotive including the protocol.
     * 
     * @param base
     *            the system base address - can be negative if no system address
     *            should be specified
     */
    private XmlOutput newLocoRequest(String command, int base, ProtocolAddress protocol, int address) {
        XmlOutput request = newRequest(command, base);
        request.openTag("Loco");
        request.attribute("Address", address);
        // The protocol code depends on whether the address is below shortAddressLimit.
        request.attribute("Protocol", ProtocolUtils.decoderCode(protocol, address < shortAddressLimit));

        return request;
    }

    private void handleDecoderEvent(int base, XmlNode node) {
        int address = node.getAttributeIntOrDefault("Address", 0);
        // Events without a positive address or a non-negative port are ignored.
        if (address <= 0) {
            return;
        }
        int port = node.getAttributeIntOrDefault("Port", -1);
        if (port < 0) {
            return;
        }
        final TriState state = ProtocolUtils.parseState(node.getText());
        if (state.isKnown()) {
            // Port 0 maps to RED and any positive port to GREEN, matching the Port value written
            // by writeAccessory.
            AccessoryState3 direction = port > 0 ? AccessoryState3.GREEN : AccessoryState3.RED;
            applyAccessoryAspect(address, direction, ProtocolUtils.parseProtocol(node.getAttribute("Protocol")),
                    state.isTrue(), null);
        }
    }

    private void applyLocoCommand(Locomotive loco, int address, XmlNode node) {
        final String name = node.getName();
        if ("EmergencyStop".equals(name)) {
            // Only a positive EmergencyStop value sets the loco to -1; a value of 0 or missing
            // text leaves it alone.
            int check = node.getTextIntOrDefault(-1);
            if (check > 0) {
                updateItem(loco, -1);
            }
        } else if ("Speed".equals(name)) {
            final Address assignment = loco.getAssignment();
            // Speed reports are applied only when the loco is still assigned to this address, so a
            // stale address cannot move it.
            if (assignment == null || assignment.getValue() != address) {
                return;
            }

            final int base = node.getAttributeIntOrDefault("Base", 0);
            int speed = node.getTextIntOrDefault(-1);
            // The reported speed is rescaled with the Base attribute; a result of -1 means there
            // is no speed, and then only the direction is applied.
            speed = ProtocolUtils.scaleSpeed(loco, speed, base);

            String dir = node.getAttribute("Direction");
            if (dir != null) {
                // Any direction other than "rearwards" is taken as forward.
                Direction direction = "rearwards".equals(dir) ? Direction.BACKWARD : Direction.FORWARD;
                if (speed >= 0) {
                    setItemValueMode(loco, speed, direction);
                } else {
                    updateItemMode(loco, direction);
                }
            } else if (speed >= 0) {
                updateItem(loco, speed);
            }
        } else if ("Function".equals(name)) {
            final int id = node.getAttributeIntOrDefault("Id", -1);
            if (id >= 0) {
                final TriState value = ProtocolUtils.parseState(node.getText());
                if (value.isKnown()) {
                    writeFunction(loco, address, id, value.isTrue());
                }
            }
        }
    }

    private void handleFeedbackEvents(final ImmutableList2<XmlNode> nodes, int offset) {
        for (XmlNode node : nodes) {
            if (!"Feedback".equals(node.getName())) {
                continue;
            }
            int address = node.getAttributeIntOrDefault("Address", 0);
            if (address <= 0) {
                continue;
            }
            final TriState state = ProtocolUtils.parseState(node.getText());
            if (state.isKnown()) {
                // The bus offset from queryFeedbackBuses is added, so channels on later buses land
                // after those of earlier buses.
                setFunctionState(address + offset, state.isTrue());
            }
        }
    }

    // Helpers

    /**
     * Write the function state in a separate node.
     * 
     * @param request
     *            the request to update
     * @param fn
     *            the function index
     * @param state
     *            true if the function should be turned on, false if the function
     *            should be turned off
     */
    private void writeFunction(final XmlOutput request, int fn, boolean state) {
        // Produces a Function element with an Id attribute and text 1 for on or 0 for off.
        request.openTag("Function");
        request.attribute("Id", fn);
        request.endStartTag();
        request.number(state ? 1 : 0);
        request.closeTag("Function");
    }

    private void queryVersion() {
        XmlOutput request = createRequest(20);
        request.openTagClosed("Query");
        request.emptyElement("Version");
        request.closeTag("Query");

        Dsi2Response response = sendRequest(request);
        if (response != null) {
            XmlNode node = response.getFirstNode();
            if (node != null && "Version".equals(node.getName())) {
                // If there is no matching reply, version stays null and publishStatus leaves it
                // out of the label.
                version = node.getText();
            }
        }

    }

    private ImmutableList2<FeedbackBusRange> parseFeedbackBuses(final ImmutableList2<XmlNode> children) {
        // The array is sized for every child, but only FeedbackBus nodes with a Bus attribute are
        // stored, and copyOfRange trims it to the filled count i.
        FeedbackBusRange[] holder = new FeedbackBusRange[children.size()];
        int i = 0;

        for (XmlNode node : children) {
            if ("FeedbackBus".equals(node.getName())) {
                String name = node.getAttribute("Bus");
                if (name != null) {
                    int min = node.getAttributeIntOrDefault("MinAddress", 0);
                    int max = node.getAttributeIntOrDefault("MaxAddress", 0);
                    holder[i++] = new FeedbackBusRange(name, min, max);
                }
            }
        }

        return ImmutableList2.copyOfRange(holder, 0, i);
    }

    private void dispatchEvent(int systemId, final XmlNode node) {
        final String name = node.getName();
        // Event children are routed by element name; unknown names are only logged at FINE level.
        if ("Power".equals(name)) {
            handlePower(systemId, node);
        } else if ("Feedback".equals(name)) {
            handleFeedback(systemId, node);
        } else if ("Loco".equals(name)) {
            handleLoco(systemId, node);
        } else if ("Decoder".equals(name)) {
            handleDecoderEvent(systemId, node);
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(node.toIndentedString("Unknown Event: "));
        }
    }

    private boolean sendAndCheck(final XmlOutput request) {
        Dsi2Message requestMsg = Dsi2Message.fromString(request.toString());
        Dsi2Response response = Dsi2Response.fromMessage(feedbackHandler.sendAndAwait(requestMsg));
        // A null reply fails. A reply without a message ID counts as success, and one that carries
        // an ID is logged as an error and fails.
        if (response == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("No response received on " + requestMsg.getText());
            }
            return false;
        }
        if (!response.hasMessageId()) {
            return true;
        }

        int messageId = response.getMessageId();
        String message = response.getMessage();
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Error (" + messageId + ") " + message + " in response on " + requestMsg.getText());
        }
        return false;
    }

    private boolean setPower(boolean on) {
        // Fails without sending when no module reports the POWER group.
        final ModuleInfo module = getSystem(FunctionGroup.POWER);
        if (module == null) {
            return false;
        }

        XmlOutput request = newRequest("Set", module.getBaseAddress());
        request.element("Power", on ? 1 : 0);
        request.closeTag("Set");
        return sendAndCheck(request);
    }

    private void publishStatus() {
        final ModuleInfoList modules = getSystems();
        final int size = modules.size();
        final List<ModuleDescriptor> elements = ListFactory.newList(size);
        // The label's first line is the version, if known, followed by one line per module of the
        // form "id. name : description".
        final StringBuilder label = new StringBuilder(size * 80 + 10);

        String version = this.version;
        if (version != null) {
            label.append(version);
        }
        for (final ModuleInfo module : modules) {
            ElementId moduleId = ElementId.fromInt(module.getBaseAddress());
            String name = module.getName();
            final Map<String, Object> props = MapFactory.newHashMap(6);
            props.put("active", module.isFeedback());
            props.put("module", moduleId);
            props.put("name", name);
            props.put("type", module.getChannelCount());
            props.put("driver", module.getType());
            props.put("version", module.getDescription());
            elements.add(ModuleDescriptor.create(moduleId, props, null));

            label.append('\n').append(moduleId).append(". ").append(name).append(" : ");
            label.append(module.getDescription());
        }
        final ModuleGroup group = ModuleGroup.createFrom(label.toString(), elements);
        sendDeviceData(group);
    }

    /**
     * Handle a feedback event with the supplied event node.
     * <p>
     * If the feedback module is known, then the new state of the feed back
     * channel is applied. The channel offset of the bus is added to the
     * address.
     * </p>
     * 
     * @param systemId
     *            the system ID on which the event was received.
     * @param node
     *            the node representing the event
     */
    private void handleFeedback(int systemId, XmlNode node) {
        int address = node.getAttributeIntOrDefault("Address", 0);
        if (address <= 0) {
            return;
        }
        final String bus = node.getAttribute("Bus");
        if (bus == null) {
            return;
        }

        final ModuleInfo module = getSystem(FunctionGroup.FEEDBACK);
        if (module != null) {
            // The feedback module's channelOffset for the named bus is added; events arriving
            // while no feedback module is known are dropped.
            address += module.channelOffset(bus);
            final TriState state = ProtocolUtils.parseState(node.getText());
            if (state.isKnown()) {
                setFunctionState(address, state.isTrue());
            }
        }
    }

    private void parseSystems(ImmutableList2<XmlNode> nodes) {
        // Only System nodes are parsed, and the array is trimmed to the count found before it
        // replaces the shared list.
        ModuleInfo[] infos = new ModuleInfo[nodes.size()];
        int count = 0;

        for (XmlNode node : nodes) {
            if ("System".equals(node.getName())) {
                final ModuleInfo module = parseSystem(node);
                if (module != null) {
                    infos[count++] = module;
                }
            }
        }

        systems = ModuleInfoList.ofRange(infos, 0, count);
    }

    private void handlePower(int systemId, XmlNode node) {
        final TriState state = ProtocolUtils.parseState(node.getText());
        if (state.isKnown()) {
            // Unknown states are ignored, so only a clear on or off value dispatches GO or STOP.
            dispatch(state.isTrue() ? PowerState.GO : PowerState.STOP);
        }
    }

    private void handleLoco(int systemId, XmlNode node) {
        int address = node.getAttributeIntOrDefault("Address", 0);
        if (address <= 0) {
            return;
        }
        final Protocol protocol = ProtocolUtils.parseDecoderProtocol(node.getAttribute("Protocol"));

        // Several locos may share an address, so only those whose controller uses the event's
        // protocol receive its child commands.
        for (Locomotive loco : getVehiclesAt(address)) {
            if (loco.getController().getProtocol() == protocol) {
                for (XmlNode sub : node.getChildren()) {
                    applyLocoCommand(loco, address, sub);
                }
            }
        }
    }

    private XmlOutput createRequest(int size) {
        return new StringXmlWriter(size);
    }

    private void querySystem(int systemId) {
        XmlOutput request = createRequest(20);
        request.openTagClosed("Query");
        request.openTag("System");
        request.attribute("System", systemId);
        request.endCurrentTag();
        request.closeTag("Query");

        final Dsi2Response response = sendRequest(request);
        if (response != null) {
            XmlNode node1 = response.getFirstNode();
            if (node1 != null && "System".equals(node1.getName())) {
                // The list is replaced by this single module; without a System reply the previous
                // list is kept.
                systems = ModuleInfoList.of(parseSystem(node1));
            }
        }
    }

    @Override
    public void flush() {
        // GO is dispatched only when the station acknowledges the power request without an error.
        if (setPower(true)) {
            dispatch(PowerState.GO);
        }
    }

    @Override
    protected void initializeDevices() {
        feedbackHandler.closeOnce();
    }

    @Override
    protected void initLocomotives() throws IOException {
        // Input is flushed first so earlier bytes are not read as the reply to these queries. The
        // version and system queries must finish before publishStatus and before any getSystem
        // lookup.
        feedbackHandler.flushInput();
        queryVersion();
        if (systemId == 0) {
            querySystems();
        } else {
            querySystem(systemId);
        }
        publishStatus();
    }

    @Override
    protected void initFeedbacks() {
        checkFeedbacks();
        logger.fine("All feedbacks have been read");
    }

    /**
     * Asks for the current state of every feedback bus and applies the replies through
     * handleFeedbackEvents.
     */
    public void checkFeedbacks() {
        queryFeedbackBuses();
        logger.fine("Check feedbacks");
    }

    /**
     * Get the known systems (modules) of the command station.
     * 
     * @return the modules
     */
    public ModuleInfoList getSystems() {
        return systems;
    }

    @Override
    protected Outcome writeAccessory(ProtocolDevicePair addr, boolean state) {
        final ModuleInfo module = getSystem(FunctionGroup.SWITCH);
        if (module == null) {
            return Outcome.FAILED;
        }

        final Address2 address = addr.getDevice();
        XmlOutput request = newDecoderRequest("Set", module.getBaseAddress(), addr.getProtocol(), address);
        // Port is 1 for a green direction and 0 otherwise, and the text carries the requested
        // state as 1 or 0.
        request.attribute("Port", address.getDirection().isGreen() ? 1 : 0);
        request.endStartTag();
        request.number(state ? 1 : 0);
        request.closeTag("Decoder");
        request.closeTag("Set");
        return sendAndCheck(request) ? Outcome.SUCCEEDED : Outcome.FAILED;
    }

    @Override
    protected ProtocolDevicePair createAccessoryState(Address2 address, int time, final Controller controller) {
        final DecoderProtocol protocol = controller.getProtocol();
        // A decoder with the default protocol uses the layout's accessory protocol instead.
        final DecoderProtocol effective = protocol.isDefault() ? getLayout().getAccessoryProtocol()
                : protocol;
        return new ProtocolDevicePair(effective, address);
    }

    protected final ModuleInfo getSystem(final FunctionGroup group) {
        // Looks in the current module list for the module that has this group, given the
        // configured system ID; callers treat null as unsupported.
        return getSystems().findModule(group, systemId);
    }

    @Override
    public void setTimeout(int key) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Check feedback module " + key);
        }
    }

    protected final void handleResponse(final Dsi2Message message) {
        final XmlNode node = message.getNode();
        if (node == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Event without node: " + message.getText());
            }
            return;
        }
        String name = node.getName();

        if ("Event".equals(name)) {
            // Events need a non-negative System attribute; a configured ID of 0 accepts events
            // from every system, while any other ID drops events from other systems.
            int system = node.getAttributeIntOrDefault("System", -1);
            if (system < 0) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Event without system ID: " + message.getText());
                }
                return;
            }
            int systemid = this.systemId;
            if (systemid > 0 && systemid != system) {
                return;
            }
            final Collection<XmlNode> children = node.getChildren();
            if (children.isEmpty()) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Event with system ID without nodes: " + message.getText());
                }
                return;
            }
            for (final XmlNode sub : children) {
                dispatchEvent(system, sub);
            }
        } else if ("Message".equals(name)) {
            int code = node.getAttributeIntOrDefault("Id", -1);
            String type = node.getAttribute("Type");
            // Station messages are logged and also published as a status event, labelled with the
            // severity and ID.
            MessageSeverity severity = MessageSeverity.fromCode(type);

            String text = severity.getLabel() + " (" + code + ") " + node.getText();
            logger.info(text);

            dispatchEvent(Status.of(text, 5));
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine(node.toIndentedString("Unknown: "));
        }
    }

    @Override
    public void sendMessageWithHandler(Locomotive wb, BitVector pd1) throws IOException {
        writeFunctionGroups(wb, pd1);
    }

    @Override
    public void sendPacket(final Controller decoder) {
        final ModuleInfo module = getSystem(FunctionGroup.SWITCH);
        if (module == null) {
            return;
        }

        // Nothing is sent when there is no switch module or the decoder has no address chain.
        final AddressChain chain = decoder.getAddressChain();
        if (chain == null) {
            return;
        }

        final DecoderProtocol protocol = decoder.getProtocol();
        final DecoderProtocol effective = protocol.isDefault() ? getLayout().getAccessoryProtocol()
                : protocol;

        XmlOutput request = newDecoderRequest("Query", module.getBaseAddress(), effective, chain.getAddress());
        request.endCurrentTag();
        request.closeTag("Query");
        // The answer is handled exactly like an incoming decoder event, so the accessory state
        // matches the station.
        Dsi2Response response = sendRequest(request);

        if (response != null) {
            final XmlNode node = response.getFirstNode();
            if (node != null && "Decoder".equals(node.getName())) {
                handleDecoderEvent(module.getBaseAddress(), node);
            }
        }
    }

    @Override
    protected boolean setSpeedStep(final LocSpeedInfo info, final int speed) {
        final ModuleInfo module = getSystem(FunctionGroup.CONTROL);
        if (module == null) {
            return false;
        }

        final Locomotive loco = info.getMessage();
        XmlOutput request = newLocoRequest("Set", module.getBaseAddress(), info.getDecoder(), info.getIndex());
        request.endStartTag();

        // A stop request sends EmergencyStop 1. When the locomotive stands and the speed is
        // positive, an explicit EmergencyStop 0 precedes the speed.
        if (info.isStop()) {
            request.element("EmergencyStop", 1);
        } else if (loco.getPriority() == 0 && speed > 0) {
            request.element("EmergencyStop", 0);
        }

        // The Direction attribute uses the same "rearwards" and "forwards" words that
        // applyLocoCommand reads back.
        String direction = info.getResolvedDirection().isBackward() ? "rearwards" : "forwards";
        request.openTag("Speed");
        request.attribute("Direction", direction);
        request.endStartTag();
        request.number(speed);
        request.closeTag("Speed");
        request.closeTag("Loco");
        request.closeTag("Set");
        return sendAndCheck(request);
    }

    @Override
    protected boolean setFunctionGroup(final Locomotive loco, int address, BitVector state, int offset) {
        final ModuleInfo module = getSystem(FunctionGroup.CONTROL);
        if (module == null) {
            return false;
        }

        final BitVector oldState = loco.getSpeedProfile();
        final IndexedTable table = loco.getFunctions();
        int size = table.lastIndex() + 1;

        XmlOutput request = newLocoRequest("Set", module.getBaseAddress(), loco.getController(), address);
        request.endStartTag();
        // The loop runs from 0 to size inclusive. Table index offset + i is checked, but Id i is
        // written; for example, with offset 5, table entry 7 is written as Id 2. Only defined
        // functions whose bit differs from the speed profile are included.
        for (int i = 0; i <= size; i++) {
            int index = offset + i;
            Object item = table.get(index);

            if (item != null) {
                boolean value = state.getBit(index);
                final boolean old = oldState.getBit(index);
                if (old != value) {
                    writeFunction(request, i, value);
                }
            }
        }

        request.closeTag("Loco");
        request.closeTag("Set");
        return sendAndCheck(request);
    }

    @Override
    public void cancelMessage(final Locomotive loco) {
        final ModuleInfo module = getSystem(FunctionGroup.CONTROL);
        if (module == null) {
            return;
        }
        // The reply's child commands are applied as if they were events, so the loco takes the
        // station's current speed, direction and functions.
        final int address = getAddress((Assignable) loco);
        XmlOutput request = newLocoRequest("Query", module.getBaseAddress(), loco.getController(), address);
        request.endCurrentTag();
        request.closeTag("Query");
        final Dsi2Response response = sendRequest(request);

        if (response != null) {
            final XmlNode node = response.getFirstNode();
            if (node != null && "Loco".equals(node.getName())) {
                for (final XmlNode sub : node.getChildren()) {
                    applyLocoCommand(loco, address, sub);
                }
            }
        }
    }

    @Override
    public void stop() {
        // STOP is dispatched only when the power-off request succeeds; without a POWER module
        // nothing is sent.
        if (setPower(false)) {
            dispatch(PowerState.STOP);
        }
    }
}
