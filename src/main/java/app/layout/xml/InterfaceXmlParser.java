/*
 * Turns one "interface" XML element into a ControlInterface as SAX-style callbacks arrive. start
 * reads and checks the device type, then creates the connection through the plan. Each later
 * callback reads that connection, so start must run first. startChild sends every direct child
 * either to code that writes its attributes onto the connection or onto its response handler, or
 * to a nested handler for control, options, nodes and protocols. reset collects each nested
 * handler's result when it finishes, and endElement stores text content. The shared state field
 * records the child that is open, so only one child at a time is accepted.
 */
package app.layout.xml;

import app.control.AbstractDecoderConfig;
import app.control.AbstractNetworkSocket;
import app.control.ControlInterface;
import app.control.DeviceType;
import app.control.MulticastConnection;
import app.control.NetworkConnection;
import app.control.ProtocolListener;
import app.control.SerialConnection;
import app.control.StateHolder;
import app.control.accessory.SelectrixSettings;
import app.calnevan.FeatureHandlerFactory;
import app.booster.ManagerHandler;
import app.can.feedback.CounterFeedback;
import app.command.session.RmxProtocol;
import app.convert.StationBase;
import app.control.driver.LocSettings;
import app.control.driver.NullSettings;
import app.control.driver.PollingModule;
import app.control.driver.PrefixSettings;
import app.control.driver.S88Module;
import app.control.driver.Z21Settings;
import fcc.FccConfig;
import app.accessory.feedback.ChannelConfig;
import app.accessory.feedback.DeviceSettings;
import app.accessory.feedback.IntervalConfig;
import app.accessory.feedback.Oc32Config;
import app.accessory.RektorDevice;
import app.brivomex.AddressRange;
import app.brivomex.BrivoMexFeatures;
import app.control.modules.DecoderSettings;
import app.control.modules.SettingsDevice;
import muet.BusSettings;
import muet.MuetConfig;
import c.a.m.d.selectrix.Sx2Settings;
import app.control.session.BaseStation;
import extended.slx.ExtendedSlxConfig;
import app.control.station.DeviceNumberSetting;
import app.control.station.Dsi2Device;
import app.control.station.Feedback;
import app.dtc.turntable.TurntableDriver;
import app.discovery.HostPort;
import app.io.FileType;
import app.io.Location;
import app.railway.control.ControlType;
import app.railway.control.DelayTimes;
import app.railway.control.ImageFile;
import app.railway.control.InterfaceOption;
import train.net.protocol.DecoderProtocol;
import app.util.EnumBitSet;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import nl.gallafen.communication.serial.BaudRate;
import nl.gallafen.communication.serial.DataBits;
import nl.gallafen.communication.serial.FlowControl;
import nl.gallafen.communication.serial.Parity;
import nl.gallafen.communication.serial.PortType;
import nl.gallafen.communication.serial.SerialSettings;
import nl.gallafen.communication.serial.StopBits;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Keeps one ControlInterface in progress at a time. Its nested handlers are created once and
 * reused for every interface element this instance parses.
 */
public class InterfaceXmlParser extends BaseXmlParser<ControlInterface> {
    /**
     * One constant per child element that startChild recognises, plus NONE for no open child.
     * reset acts only on CONTROL, OPTIONS, NODES and PROTOCOLS, and endElement only on DESCRIPTION
     * and COMMENT. Every other constant just marks a child as open, which makes startChild reject
     * anything nested inside it.
     */
    enum ParseState {
        NONE,
        DESCRIPTION,
        CONTROL,
        OPTIONS,
        NODES,
        SERIAL,
        SOCKET,
        DATAGRAM,
        MULTICAST,
        FEEDBACK_DELAY,
        ACCESSORY,
        LOCOMOTIVE,
        FEEDBACK,
        BUS,
        DEVICE,
        S88_MODULES,
        PROTOCOLS,
        PROTOCOL,
        QUEUE,
        TRANSMISSION,
        CHANNEL,
        RECEIVER,
        MFX,
        HFI,
        FLASH,
        POLARITY,
        ACCELERATION,
        SYNCHRONIZATION,
        IMAGE,
        COMMENT
    }

    /**
     * Only start uses this logger, to warn about a rejected interface type before throwing.
     */
    private static Logger LOGGER = Logger.getLogger(InterfaceXmlParser.class.getName());

    /**
     * The four nested handlers are built once in the constructor. reset uses reference equality
     * (==) to tell which one has just finished.
     */
    private final EnumFlagsParser<ControlType> controlHandler;
    private final OptionsHandler<InterfaceOption> optionsHandler;
    private final NodesParser nodesHandler;
    private final ProtocolsParser protocolsHandler;

    /**
     * Set on every recognised child start and returned to NONE when that child ends or its nested
     * handler is reset. startChild accepts a new child only while this is NONE.
     */
    private ParseState state = ParseState.NONE;
    /**
     * Null until start creates it and again after clear(). Almost every method below dereferences
     * it without a null check.
     */
    private ControlInterface connection;

    /**
     * Passes the same layout source to each nested handler. The control handler is configured with
     * the element name "control", the attribute "type" and the ControlType enum class.
     */
    public InterfaceXmlParser(LayoutSource layoutSource) {
        super(layoutSource);
        controlHandler = new VehicleTypeHandler(this, layoutSource, "control", "type", ControlType.class);
        optionsHandler = new ItemFactory(this, layoutSource, InterfaceOption.class);
        nodesHandler = new NodesParser(layoutSource);
        protocolsHandler = new ProtocolsParser(layoutSource);
    }

    /**
     * Reads the named attribute and replaces a legacy type name with its current one before
     * converting it to DeviceType. The match ignores case, so a lowercase legacy name is still
     * replaced by the uppercase current name. Any value not listed is passed through unchanged,
     * and parseEnumValue decides whether it is valid.
     */
    private DeviceType readInterfaceType(String tagName, Attributes attributes, String name) throws SAXException {
        String value = attributes.getValue(name);
        // map legacy type names to their current names
        if ("ZIMO".equalsIgnoreCase(value))
            value = "MX1";
        else if ("CAN_BAHN".equalsIgnoreCase(value))
            value = "CDB_PC";
        else if ("BRIVOMEX_IP".equalsIgnoreCase(value))
            value = "BRIVOMEX_TCP";
        else if ("LSD_SC".equalsIgnoreCase(value))
            value = "LODI_SC";
        // The tag and attribute names go along with the value so that parseEnumValue has them for
        // its error handling.
        return AttributeParser.parseEnumValue(DeviceType.class, tagName, name, value);
    }

    /**
     * Shared by several device cases for their "protocol" child. It requires the response handler
     * to be an AbstractDecoderConfig, otherwise the cast throws ClassCastException. A missing
     * attribute falls back to the handler's current getter value, so the setter then receives that
     * same value back.
     */
    private void readAccessoryAttributes(String hiddenTag, Attributes attributes) {
        AbstractDecoderConfig decoder = (AbstractDecoderConfig) connection.getResponseHandler();
        // Both attributes are read before either setter runs, so each default comes from the
        // handler as it was before this tag.
        boolean accessoryOffset = AttributeParser.getBoolOrDefault(hiddenTag, attributes, "accessory-offset", decoder.isAccessoryOffset());
        boolean invertAccessoryOutput = AttributeParser.getBoolOrDefault(hiddenTag, attributes, "invert-accessory-output", decoder.isInvertAccessoryOutput());
        decoder.setAccessoryOffset(accessoryOffset);
        decoder.setInvertAccessoryOutput(invertAccessoryOutput);
    }

    /**
     * Shared by the "locomotive" child of several device cases. It has the same
     * AbstractDecoderConfig requirement as readAccessoryAttributes, and its default is whatever
     * getLongAddress currently returns.
     */
    private void readLongAddressOffset(String hiddenTag, Attributes attributes) {
        AbstractDecoderConfig decoder = (AbstractDecoderConfig) connection.getResponseHandler();
        int longAddressOffset = AttributeParser.getIntOrDefault(hiddenTag, attributes, "long-address-offset", decoder.getLongAddress());
        decoder.setLongAddress(longAddressOffset);
    }

    /**
     * Accepts two attribute formats. Without "counts", or with a negative "counts", it builds
     * three values from left, middle and right, each defaulting to 0. Otherwise it reads count1 to
     * countN. For example, counts="2" count1="4" gives [4, 0], and counts="0" gives an empty
     * array.
     */
    private Feedback readS88Counts(String tagName, Attributes attributes) {
        int count = AttributeParser.getIntOrDefault(tagName, attributes, "counts", -1);
        // The -1 default makes a missing "counts" and an explicit negative value take the same
        // three-value path.
        if (count < 0) {
            int left = AttributeParser.getIntOrDefault(tagName, attributes, "left", 0);
            int middle = AttributeParser.getIntOrDefault(tagName, attributes, "middle", 0);
            int right = AttributeParser.getIntOrDefault(tagName, attributes, "right", 0);
            return Feedback.ofValues(left, middle, right);
        } else {
            // The array length comes straight from the attribute, and any countK that is absent
            // stays 0.
            int[] values = new int[count];
            for (int i = 0; i < count; i++)
                values[i] = AttributeParser.getIntOrDefault(tagName, attributes, "count" + (i + 1), 0);
            return Feedback.ofValues(values);
        }
    }

    /**
     * Runs when a nested handler hands control back. For the four nested-handler states, the
     * finished handler's result is copied onto the connection only if obj is the handler pushed
     * for that state. The state then returns to NONE even if obj did not match. Every other state
     * is left as it is.
     */
    @Override
    public void reset(ElementHandler<?> obj) {
        switch (state) {
            case CONTROL:
                // The identity check keeps another handler's completion from being taken as the
                // end of the control element.
                if (obj == controlHandler)
                    connection.setControlTypes(controlHandler.build());
                state = ParseState.NONE;
                break;
            case OPTIONS:
                if (obj == optionsHandler) {
                    // The built set is assigned back to the local variable. The with() call below
                    // returns the set that is used from then on.
                    EnumBitSet<InterfaceOption> options = optionsHandler.build();
                    // INIT_VEHICLES is forced into the stored options whenever the response
                    // handler does not report the VEHICLES control type, regardless of what the
                    // options element listed.
                    if (!connection.getResponseHandler().hasControlType(ControlType.VEHICLES))
                        options = options.with(InterfaceOption.INIT_VEHICLES);
                    // The accessory child's initialize="false" also calls setOptions. Whichever of
                    // the two elements is handled last makes the later call.
                    connection.setOptions(options);
                }
                state = ParseState.NONE;
                break;
            case NODES:
                if (obj == nodesHandler)
                    connection.setNodes(nodesHandler.getNodes());
                state = ParseState.NONE;
                break;
            case PROTOCOLS:
                if (obj == protocolsHandler) {
                    ((ProtocolListener) connection.getResponseHandler()).setProtocols(protocolsHandler.getProtocols());
                }
                state = ParseState.NONE;
                break;
            default:
                // do nothing
                break;
        }
        // The base class is reset after this class has read the nested handler's result.
        super.reset(obj);
    }

    /**
     * Handles the end of a child element. In NONE it clears the response handler and passes the
     * tag to endTag, returning before the state reset below. DESCRIPTION and COMMENT store the
     * element text, and every other state just closes the child.
     */
    @Override
    public void endElement(String tagName, CharSequence content) {
        switch (state) {
            case NONE:
                connection.getResponseHandler().clear();
                endTag(tagName);
                return;
            case DESCRIPTION:
                // The description is converted with toText and the comment with asText. These are
                // different AttributeParser methods, so the two are not interchangeable.
                connection.setDescription(AttributeParser.toText(tagName, content));
                break;
            case COMMENT:
                connection.setComment(AttributeParser.asText(tagName, content));
                break;
            default:
                // do nothing
                break;
        }
        // Returning to NONE is what lets startChild accept the next sibling element.
        state = ParseState.NONE;
    }

    @Override
    @SneakyThrows
    public void startChild(String tagName, Attributes attributes) {
        // Only the NONE state accepts a child. A second-level element inside an open child reaches
        // the default branch and is rejected.
        switch (state) {
            case NONE:
                // Description and comment only set the state here. Their text is picked up in
                // endElement once the element closes.
                if ("description".equals(tagName)) {
                    state = ParseState.DESCRIPTION;
                } else if ("control".equals(tagName)) {
                    state = ParseState.CONTROL;
                    // From here the nested handler receives the element's callbacks. Its built
                    // result reaches the connection in reset, not here.
                    pushChild(controlHandler, attributes);
                } else if ("options".equals(tagName)) {
                    state = ParseState.OPTIONS;
                    pushChild(optionsHandler, attributes);
                } else if ("nodes".equals(tagName)) {
                    state = ParseState.NODES;
                    pushChild(nodesHandler, attributes);
                } else if ("comment".equals(tagName)) {
                    state = ParseState.COMMENT;
                } else if ("image".equals(tagName)) {
                    state = ParseState.IMAGE;
                    // The file attribute is optional. Without it no image is set, but the state
                    // still becomes IMAGE until the element closes.
                    String name = attributes.getValue("file");
                    if (name != null) {
                        Location image = resolvePath(FileType.IMAGE, name);
                        connection.setImage(ImageFile.fromSource(image));
                    }
                } else if ("serial".equals(tagName)) {
                    state = ParseState.SERIAL;
                    // Only a SerialConnection receives settings. Another connection whose type
                    // accepts the serial tag ignores it silently, and any other type fails with an
                    // unexpected-subtag error.
                    if (connection instanceof SerialConnection) {
                        SerialConnection serialConnection = (SerialConnection) connection;
                        // The timeout is read before the settings are built but applied only after
                        // applySettings.
                        int timeout = AttributeParser.getIntOrDefault(tagName, attributes, "timeout", 2000);
                        // baudrate is the only attribute read without a default. The others
                        // default to an empty port, RS232, 8 data bits, one stop bit, no parity
                        // and no flow control.
                        SerialSettings settings = SerialSettings.create(
                                AttributeParser.getStringOrDefault(tagName, attributes, "port", ""),
                                AttributeParser.getEnumOrDefault(tagName, attributes, "type", PortType.RS232),
                                BaudRate.fromRate(AttributeParser.getInt(tagName, attributes, "baudrate")),
                                DataBits.fromBits(AttributeParser.getIntOrDefault(tagName, attributes, "databits", 8)),
                                StopBits.fromLabel(attributes.getValue("stopbits"), StopBits.ONE_BIT),
                                Parity.fromName(attributes.getValue("parity"), Parity.NONE),
                                FlowControl.fromName(attributes.getValue("flowcontrol"), FlowControl.NONE)
                        );
                        serialConnection.applySettings(settings);
                        serialConnection.setTimeout(timeout);
                    } else if (!getInterfaceType().acceptsSerialTag()) {
                        throw XmlErrors.unexpectedSubtag(getTagName(), tagName);
                    }
                } else if ("socket".equals(tagName)) {
                    // The host defaults to an empty string.
                    state = ParseState.SOCKET;
                    String host = AttributeParser.getStringOrDefault(tagName, attributes, "host", "");
                    // The timeout is read and set on every connection type before the type checks.
                    // It therefore happens even when the tag is then rejected by the throw below.
                    int timeout = AttributeParser.getIntOrDefault(tagName, attributes, "timeout", this.connection.getTimeout());
                    this.connection.setTimeout(timeout);
                    // The socket tag tries NetworkConnection before AbstractNetworkSocket, while
                    // the datagram tag tries them in the reverse order. For a connection that
                    // matches both, the tag name decides which branch runs.
                    if (connection instanceof NetworkConnection) {
                        NetworkConnection networkConnection = (NetworkConnection) connection;
                        int port = AttributeParser.getIntOrDefault(tagName, attributes, "port", networkConnection.getPort());
                        networkConnection.setAddress(HostPort.of(host, port));
                    } else if (connection instanceof AbstractNetworkSocket) {
                        AbstractNetworkSocket socket = (AbstractNetworkSocket) connection;
                        // The local port is saved before anything changes. It serves both as the
                        // receive-port default and in the collapse rule below.
                        int oldLocalPort = socket.getLocalPort();
                        int port = AttributeParser.getIntOrDefault(tagName, attributes, "port", socket.getPort());
                        int receivePort = AttributeParser.getIntOrDefault(tagName, attributes, "receive-port", oldLocalPort);
                        // no separate receive port when it equals the send port
                        if (oldLocalPort == 0 && receivePort == port)
                            receivePort = 0;
                        socket.setAddress(HostPort.of(host, port));
                        socket.setLocalPort(receivePort);
                    } else if (!getInterfaceType().acceptsSocketTag()) {
                        throw XmlErrors.unexpectedSubtag(getTagName(), tagName);
                    }
                } else if ("datagram".equals(tagName)) {
                    // Reads the same attributes as socket, with the same host default and timeout
                    // handling.
                    state = ParseState.DATAGRAM;
                    String host = AttributeParser.getStringOrDefault(tagName, attributes, "host", "");
                    int timeout = AttributeParser.getIntOrDefault(tagName, attributes, "timeout", this.connection.getTimeout());
                    this.connection.setTimeout(timeout);
                    if (connection instanceof AbstractNetworkSocket) {
                        AbstractNetworkSocket socket = (AbstractNetworkSocket) connection;
                        int oldLocalPort = socket.getLocalPort();
                        int port = AttributeParser.getIntOrDefault(tagName, attributes, "port", socket.getPort());
                        int receivePort = AttributeParser.getIntOrDefault(tagName, attributes, "receive-port", oldLocalPort);
                        // no separate receive port when it equals the send port
                        if (oldLocalPort == 0 && receivePort == port)
                            receivePort = 0;
                        socket.setAddress(HostPort.of(host, port));
                        socket.setLocalPort(receivePort);
                    } else if (connection instanceof NetworkConnection) {
                        NetworkConnection networkConnection = (NetworkConnection) connection;
                        int port = AttributeParser.getIntOrDefault(tagName, attributes, "port", networkConnection.getPort());
                        networkConnection.setAddress(HostPort.of(host, port));
                    } else if (!getInterfaceType().acceptsDatagramTag()) {
                        throw XmlErrors.unexpectedSubtag(getTagName(), tagName);
                    }
                } else if ("multicast".equals(tagName)) {
                    // Unlike socket and datagram, the timeout here is read and set only inside the
                    // MulticastConnection branch.
                    state = ParseState.MULTICAST;
                    if (connection instanceof MulticastConnection) {
                        MulticastConnection multicastConnection = (MulticastConnection) connection;
                        String host = AttributeParser.getStringOrDefault(tagName, attributes, "host", "224.0.0.1");
                        String networkIntf = AttributeParser.getStringOrDefault(tagName, attributes, "network-intf", "");
                        // When the attribute is absent, the port default comes from the object
                        // that closeFallback() returns.
                        int port = AttributeParser.getIntOrDefault(tagName, attributes, "port", multicastConnection.closeFallback().getPort());
                        int timeout = AttributeParser.getIntOrDefault(tagName, attributes, "timeout", multicastConnection.getTimeout());
                        // The three-argument HostPort.of also carries the network interface name,
                        // which defaults to an empty string.
                        multicastConnection.setAddress(HostPort.of(host, port, networkIntf));
                        multicastConnection.setTimeout(timeout);
                    } else if (!getInterfaceType().acceptsMulticastTag()) {
                        throw XmlErrors.unexpectedSubtag(getTagName(), tagName);
                    }
                } else if ("accessory".equals(tagName)) {
                    state = ParseState.ACCESSORY;
                    // When no protocol attribute is given, the default comes from the connection's
                    // device type.
                    DecoderProtocol protocol = AttributeParser.getEnumOrDefault(tagName, attributes, "protocol", this.connection.getType().getDefaultAccessoryProtocol());
                    // switching-time wins over delay, and delay wins over 250. For example,
                    // delay="100" alone gives 100, and both attributes give the switching-time
                    // value. The inner lookup always runs, because it is evaluated as an argument.
                    int delay = AttributeParser.getIntOrDefault(tagName, attributes, "switching-time", AttributeParser.getIntOrDefault(tagName, attributes, "delay", 250));
                    boolean initialize = AttributeParser.getBoolOrDefault(tagName, attributes, "initialize", true);
                    this.connection.setAccessoryProtocol(protocol);
                    // The number chosen above is passed to setMaxFunctionCount.
                    this.connection.setMaxFunctionCount(delay);
                    // Only an explicit initialize="false" changes options. The result is
                    // defaultStopOptions without INIT_ACCESSORIES, not the connection's current
                    // options.
                    if (!initialize)
                        this.connection.setOptions(ControlInterface.defaultStopOptions.without(InterfaceOption.INIT_ACCESSORIES));
                } else if ("feedback-delay".equals(tagName)) {
                    state = ParseState.FEEDBACK_DELAY;
                    // Either delay defaults to 0 when its attribute is missing.
                    int delayOn = AttributeParser.getIntOrDefault(tagName, attributes, "on", 0);
                    int delayOff = AttributeParser.getIntOrDefault(tagName, attributes, "off", 0);
                    this.connection.setFeedbackDelay(DelayTimes.of(delayOn, delayOff));
                } else {
                    // Any other tag is left to the device-specific table. That method sets the
                    // state itself, or rejects the tag.
                    parseProtocolAttributes(tagName, attributes);
                }
                return;
            default:
                // The exception from failNoSubtag is what stops a second-level element from being
                // processed.
                failNoSubtag(tagName);
        }
    }

    @Override
    @SneakyThrows
    public void start(Attributes attributes) {
        String tagName = getTagName();
        DeviceType type = readInterfaceType(tagName, attributes, "type");
        // The check uses the type after legacy mapping, so a legacy name is accepted or rejected
        // under its current name.
        if (getSettings().getMonitor().getCapabilities().supportsType(type)) {
            // name and description default to empty strings, and active defaults to true.
            String name = AttributeParser.getStringOrDefault(tagName, attributes, "name", "");
            String description = AttributeParser.getStringOrDefault(tagName, attributes, "description", "");
            boolean active = AttributeParser.getBoolOrDefault(tagName, attributes, "active", true);
            connection = getContext().getPlan().createNode(name, description, type, active);
            // The state is reset here so that a parser reused for another interface element does
            // not inherit a state left open by the previous one.
            state = ParseState.NONE;
        } else {
            // The isLoggable guard skips building the message string when WARNING is disabled. The
            // same message is repeated in the exception.
            if (LOGGER.isLoggable(Level.WARNING))
                LOGGER.warning("Interface type not allowed: " + type);
            throw new SAXException("Interface type not allowed: " + type);
        }
    }

    @Override
    public ControlInterface getValue() {
        return connection;
    }

    @Override
    public String getTagName() {
        return "interface";
    }

    @Override
    public void clear() {
        connection = null;
    }

    /**
     * Requires start to have created the connection, otherwise it throws NullPointerException.
     * startChild uses it to ask whether an unhandled transport tag is allowed.
     */
    public DeviceType getInterfaceType() {
        return this.connection.getType();
    }

    /**
     * Handles the children that depend on the device type. Each case casts the response handler to
     * the class that type uses, so a mismatch throws ClassCastException. Each recognised tag sets
     * its own state, and unrecognised tags fail through failNoSubtag. Most attributes fall back to
     * a getter on the same handler, so the default is whatever that getter returns at this point.
     */
    public void parseProtocolAttributes(String tagName, Attributes attributes) {
        switch (this.connection.getType()) {
            // Both tags set an interval. transmission falls back to getCurrentState() and feedback
            // to getListener().
            case MARKLIN: {
                if ("transmission".equals(tagName)) {
                    state = ParseState.TRANSMISSION;
                    DecoderSettings marklin = (DecoderSettings) connection.getResponseHandler();
                    marklin.setTransmissionInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", marklin.getCurrentState()));
                } else if ("feedback".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    DecoderSettings marklin = (DecoderSettings) connection.getResponseHandler();
                    marklin.setEventInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", marklin.getListener()));
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // For these types, "feedback" and "event" are aliases that set the same event
            // interval.
            case INTELLIBOX:
            case TWINCENTER:
            case TAMS:
            case OPEN_DCC:
            case RAPTOR:
            case MRDIRECT: {
                if ("feedback".equals(tagName) || "event".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    BaseStation base = (BaseStation) connection.getResponseHandler();
                    base.setEventInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", base.getListener()));
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    BaseStation base = (BaseStation) connection.getResponseHandler();
                    // new-functions falls back to the boolean the handler returns from
                    // getCurrentState().
                    base.setNewFunctions(AttributeParser.getBoolOrDefault(tagName, attributes, "new-functions", base.getCurrentState()));
                } else if ("s88-modules".equals(tagName)) {
                    state = ParseState.S88_MODULES;
                    BaseStation base = (BaseStation) connection.getResponseHandler();
                    // The counts are parsed before the instanceof check. A handler that is not a
                    // StateHolder therefore discards them without any error.
                    Feedback value = readS88Counts(tagName, attributes);
                    if (base instanceof StateHolder)
                        ((StateHolder) base).setState(value);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // Handles synchronization flags and an s88 base module number.
            case ECOS:
            case SYSTEMS: {
                if ("synchronization".equals(tagName)) {
                    state = ParseState.SYNCHRONIZATION;
                    StationBase station = (StationBase) connection.getResponseHandler();
                    // The three flags default to false, not to the current handler values. A
                    // synchronization element that omits one turns that setting off.
                    station.setResetLocs(AttributeParser.getBoolOrDefault(tagName, attributes, "reset-locomotives", false));
                    station.setResetAccessories(AttributeParser.getBoolOrDefault(tagName, attributes, "reset-accessories", false));
                    station.setSwitchOnAddress(AttributeParser.getBoolOrDefault(tagName, attributes, "switch-accessories-on-address", false));
                    // Whether cars are read comes from the monitor capabilities, not from any
                    // attribute of this element.
                    station.setReadCars(getSettings().getMonitor().getCapabilities().hasCars());
                } else if ("s88-modules".equals(tagName)) {
                    state = ParseState.S88_MODULES;
                    int base = AttributeParser.getIntOrDefault(tagName, attributes, "base", 0);
                    // Only a positive base is applied. A base of 0, whether absent or explicit, or
                    // a negative base leaves the handler's base module untouched.
                    if (base > 0) {
                        StationBase station = (StationBase) connection.getResponseHandler();
                        station.setBaseModule(base);
                    }
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // The handler must be a SettingsDevice for all three tags.
            case CS2: {
                if ("channel".equals(tagName)) {
                    state = ParseState.CHANNEL;
                    SettingsDevice cs2 = (SettingsDevice) connection.getResponseHandler();
                    cs2.setChannelInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", cs2.getCurrentState()));
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    SettingsDevice cs2 = (SettingsDevice) connection.getResponseHandler();
                    // Both locomotive attributes are read before either setter runs. Each default
                    // therefore reflects the handler's state before this tag.
                    int offset = AttributeParser.getIntOrDefault(tagName, attributes, "long-address-offset", cs2.getLongAddress());
                    boolean import_ = AttributeParser.getBoolOrDefault(tagName, attributes, "import", cs2.isImportLocs());
                    cs2.setLongAddress(offset);
                    cs2.setImportLocs(import_);
                } else if ("feedback".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    SettingsDevice cs2 = (SettingsDevice) connection.getResponseHandler();
                    // The module count falls back to getS88ModuleCount() and the CAN id to
                    // getListener().
                    int moduleCount = AttributeParser.getIntOrDefault(tagName, attributes, "s88-module-count", cs2.getS88ModuleCount());
                    int canFeedbackId = AttributeParser.getIntOrDefault(tagName, attributes, "can-id", cs2.getListener());
                    cs2.setS88ModuleCount(moduleCount);
                    cs2.setCanFeedbackId(canFeedbackId);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            case LENZ:
            case LENZ_USB:
            case LENZ_IP:
            case HORNBY: {
                // new-functions falls back to getCurrentState() and the output inversion to
                // isInvertAccessoryOutput().
                if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    PrefixSettings hornby = (PrefixSettings) connection.getResponseHandler();
                    boolean newFunctions = AttributeParser.getBoolOrDefault(tagName, attributes, "new-functions", hornby.getCurrentState());
                    boolean inverOutputs = AttributeParser.getBoolOrDefault(tagName, attributes, "invert-accessory-output", hornby.isInvertAccessoryOutput());
                    hornby.setNewFunctions(newFunctions);
                    hornby.setInvertAccessoryOutput(inverOutputs);
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    PrefixSettings hornby = (PrefixSettings) connection.getResponseHandler();
                    // The locomotive interval falls back to getListener().
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", hornby.getListener());
                    hornby.setInterval(interval);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // Same tag layout as the previous group, but the protocol child sets accessory offset
            // and output inversion instead of new-functions.
            case ZF5: {
                if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    NullSettings zf5 = (NullSettings) connection.getResponseHandler();
                    boolean accessoryOffset = AttributeParser.getBoolOrDefault(tagName, attributes, "accessory-offset", zf5.isAccessoryOffset());
                    boolean inverOutputs = AttributeParser.getBoolOrDefault(tagName, attributes, "invert-accessory-output", zf5.isInvertAccessoryOutput());
                    zf5.setAccessoryOffset(accessoryOffset);
                    zf5.setInvertAccessoryOutput(inverOutputs);
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    NullSettings zf5 = (NullSettings) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", zf5.getListener());
                    zf5.setInterval(interval);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // The protocol child here carries only the output-inversion flag.
            case ROCO: {
                if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    PollingModule roco = (PollingModule) connection.getResponseHandler();
                    boolean invertOutput = AttributeParser.getBoolOrDefault(tagName, attributes, "invert-accessory-output", roco.isInvertAccessoryOutput());
                    roco.setInvertAccessoryOutput(invertOutput);
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    PollingModule roco = (PollingModule) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", roco.getListener());
                    roco.setInterval(interval);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // Handles accessory-offset and output inversion under "protocol", and feedback
            // polarity plus a report-address range under "feedback".
            case Z21: {
                if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    Z21Settings z21 = (Z21Settings) connection.getResponseHandler();
                    boolean newFunctions = AttributeParser.getBoolOrDefault(tagName, attributes, "accessory-offset", z21.isAccessoryOffset());
                    boolean inverOutputs = AttributeParser.getBoolOrDefault(tagName, attributes, "invert-accessory-output", z21.isInvertAccessoryOutput());
                    z21.setAccessoryOffset(newFunctions);
                    z21.setInvertAccessoryOutput(inverOutputs);
                } else if ("feedback".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    Z21Settings z21 = (Z21Settings) connection.getResponseHandler();
                    // The polarity default comes from isRailcomPolarityAvailable(), although the
                    // value is stored through setRailcomPolarity.
                    boolean newFunctions = AttributeParser.getBoolOrDefault(tagName, attributes, "polarity", z21.isRailcomPolarityAvailable());
                    // The raw attribute string is passed to AddressRange.parse, and it is null
                    // when the attribute is absent.
                    String feedbackAddress = attributes.getValue("report-address");
                    z21.setRailcomPolarity(newFunctions);
                    z21.setFeedbackAddress(AddressRange.parse(feedbackAddress));
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // Combines a locomotive interval, accessory flags and an s88 base module. The base
            // module follows the same positive-only rule as the synchronization group.
            case S88_XPRESSNET_LI: {
                if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    S88Module s88 = (S88Module) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", s88.getListener());
                    s88.setInterval(interval);
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    S88Module s88 = (S88Module) connection.getResponseHandler();
                    boolean newFunctions = AttributeParser.getBoolOrDefault(tagName, attributes, "accessory-offset", s88.isAccessoryOffset());
                    boolean inverOutputs = AttributeParser.getBoolOrDefault(tagName, attributes, "invert-accessory-output", s88.isInvertAccessoryOutput());
                    s88.setAccessoryOffset(newFunctions);
                    s88.setInvertAccessoryOutput(inverOutputs);
                } else if ("s88-modules".equals(tagName)) {
                    state = ParseState.S88_MODULES;
                    int base = AttributeParser.getIntOrDefault(tagName, attributes, "base", 0);
                    if (base > 0) {
                        S88Module s88 = (S88Module) connection.getResponseHandler();
                        s88.setBaseModule(base);
                    }
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // The protocol child sets four flags, each falling back to its own getter. The
            // store-back attribute is the one that goes to setStoreBack.
            case MOBASBS: {
                if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    LocSettings mobas = (LocSettings) connection.getResponseHandler();
                    boolean prefix = AttributeParser.getBoolOrDefault(tagName, attributes, "prefixed", mobas.isPrefix());
                    boolean inverOutputs = AttributeParser.getBoolOrDefault(tagName, attributes, "store-back", mobas.isStoreBack());
                    boolean newFunction = AttributeParser.getBoolOrDefault(tagName, attributes, "new-functions", mobas.getCurrentState());
                    boolean invertAccessoryOutput = AttributeParser.getBoolOrDefault(tagName, attributes, "invert-accessory-output", mobas.isInvertAccessoryOutput());
                    mobas.setPrefix(prefix);
                    mobas.setStoreBack(inverOutputs);
                    mobas.setNewFunctions(newFunction);
                    mobas.setInvertAccessoryOutput(invertAccessoryOutput);
                } else if ("locomotive".equals(tagName)) {
                    // A locomotive child is accepted here, but none of its attributes are read.
                    state = ParseState.LOCOMOTIVE;
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            // These five types share one handler class and accept protocol and feedback children.
            case BRIVOMEX:
            case BRIVOMEX_MC:
            case BRIVOMEX_TCP:
            case BRIVOMEX_SERVER:
            case INTELLIBOX_USB: {
                if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    BrivoMexFeatures features = (BrivoMexFeatures) connection.getResponseHandler();
                    // Both protocol flags default to false, not to the handler's current values.
                    boolean newFunction = AttributeParser.getBoolOrDefault(tagName, attributes, "new-functions", false);
                    boolean switchAck = AttributeParser.getBoolOrDefault(tagName, attributes, "switch-acknowledgement", false);
                    features.setNewFunctions(newFunction);
                    features.setSwitchAck(switchAck);
                } else if ("feedback".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    BrivoMexFeatures features = (BrivoMexFeatures) connection.getResponseHandler();
                    // The report address has the same null-when-absent behaviour as in the earlier
                    // feedback case.
                    boolean polarity = AttributeParser.getBoolOrDefault(tagName, attributes, "polarity", features.isRailcomPolarity());
                    String feedbackAddress = attributes.getValue("report-address");
                    features.setRailcomPolarity(polarity);
                    features.setFeedbackAddress(AddressRange.parse(feedbackAddress));
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            case SELECTRIX:
                // The only child accepted here is "event", which sets the event interval.
                if ("event".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    SelectrixSettings selectrix = (SelectrixSettings) connection.getResponseHandler();
                    selectrix.setEventInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", selectrix.getListener()));
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // Both bus numbers default to 0, while extra-channels falls back to the current
            // handler value.
            case RSLX:
            case ZS1:
                if ("bus".equals(tagName)) {
                    state = ParseState.BUS;
                    ExtendedSlxConfig extended = (ExtendedSlxConfig) connection.getResponseHandler();
                    int accessory = AttributeParser.getIntOrDefault(tagName, attributes, "accessory", 0);
                    int feedback = AttributeParser.getIntOrDefault(tagName, attributes, "feedback", 0);
                    boolean extendedChannels = AttributeParser.getBoolOrDefault(tagName, attributes, "extra-channels", extended.isExtraChannels());
                    extended.setAccessoryBus(accessory);
                    extended.setFeedbackBus(feedback);
                    extended.setExtraChannels(extendedChannels);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // The bus count is derived from "count" and the two bus numbers. When count is 1 the
            // buses default to 0, otherwise they default to -1.
            case MUET:
                if ("bus".equals(tagName)) {
                    state = ParseState.BUS;
                    MuetConfig muet = (MuetConfig) connection.getResponseHandler();
                    int busPerDecoder = AttributeParser.getIntOrDefault(tagName, attributes, "count", 1);
                    int defaultBus = busPerDecoder == 1 ? 0 : -1;
                    int accessory = AttributeParser.getIntOrDefault(tagName, attributes, "accessory", defaultBus);
                    int feedback = AttributeParser.getIntOrDefault(tagName, attributes, "feedback", defaultBus);
                    boolean extendedChannels = AttributeParser.getBoolOrDefault(tagName, attributes, "extra-channels", muet.isExtraChannels());
                    // Example: count="2" accessory="3" feedback="1" gives a maximum of 3, which is
                    // at least 2, so the bus count is 4. Example: count="4" alone leaves both
                    // buses at -1, so the bus count stays 4.
                    int maxBus = Math.max(accessory, feedback);
                    muet.setBusCount(maxBus >= busPerDecoder ? maxBus + 1 : busPerDecoder);
                    muet.setAccessoryBus(accessory);
                    muet.setFeedbackBus(feedback);
                    muet.setExtraChannels(extendedChannels);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case RMX:
            case RMX_NET:
                if ("locomotive".equals(tagName)) {
                    // import falls back to isNetworkMode() and is stored through setImportLocs.
                    state = ParseState.LOCOMOTIVE;
                    RmxProtocol rmx = (RmxProtocol) connection.getResponseHandler();
                    int offset = AttributeParser.getIntOrDefault(tagName, attributes, "long-address-offset", rmx.getLongAddress());
                    boolean networkImport = AttributeParser.getBoolOrDefault(tagName, attributes, "import", rmx.isNetworkMode());
                    rmx.setLongAddress(offset);
                    rmx.setImportLocs(networkImport);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // The same FccConfig handler serves all three tags. For "bus" it is assigned to its
            // BusSettings type.
            case FCC:
                if ("event".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    FccConfig fcc = (FccConfig) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", fcc.getEventInterval());
                    fcc.setEventInterval(interval);
                } else if ("bus".equals(tagName)) {
                    state = ParseState.BUS;
                    BusSettings settings = (FccConfig) connection.getResponseHandler();
                    // Bus numbers default to 0 rather than to the handler's current values.
                    int accessory = AttributeParser.getIntOrDefault(tagName, attributes, "accessory", 0);
                    int feedback = AttributeParser.getIntOrDefault(tagName, attributes, "feedback", 0);
                    settings.setAccessoryBus(accessory);
                    settings.setFeedbackBus(feedback);
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    FccConfig fcc = (FccConfig) connection.getResponseHandler();
                    int offset = AttributeParser.getIntOrDefault(tagName, attributes, "long-address-offset", fcc.getLongAddressOffset());
                    fcc.setLongAddressOffset(offset);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // Bus numbers default to 0. The handler must be an Sx2Settings for both tags.
            case ZS2:
                if ("bus".equals(tagName)) {
                    state = ParseState.BUS;
                    int accessory = AttributeParser.getIntOrDefault(tagName, attributes, "accessory", 0);
                    int feedback = AttributeParser.getIntOrDefault(tagName, attributes, "feedback", 0);
                    BusSettings settings = (Sx2Settings) connection.getResponseHandler();
                    settings.setAccessoryBus(accessory);
                    settings.setFeedbackBus(feedback);
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    Sx2Settings config = (Sx2Settings) connection.getResponseHandler();
                    int offset = AttributeParser.getIntOrDefault(tagName, attributes, "long-address-offset", config.getLongAddressOffset());
                    config.setLongAddressOffset(offset);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // Each child sets one or two DeviceSettings values, and most of them fall back to the
            // matching getter.
            case DINAMO:
                if ("transmission".equals(tagName)) {
                    state = ParseState.TRANSMISSION;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    dinamo.setTransmissionInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", dinamo.getListener()));
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    int offset = AttributeParser.getIntOrDefault(tagName, attributes, "long-address-offset", dinamo.getLongAddressOffset());
                    dinamo.setLongAddressOffset(offset);
                } else if ("hfi".equals(tagName)) {
                    state = ParseState.HFI;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    int hfiLevel = AttributeParser.getIntOrDefault(tagName, attributes, "level", dinamo.getHfiLevel());
                    dinamo.setHfiLevel(hfiLevel);
                } else if ("flash".equals(tagName)) {
                    state = ParseState.FLASH;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    int flashPeriod = AttributeParser.getIntOrDefault(tagName, attributes, "period", dinamo.getFlashPeriod());
                    dinamo.setFlashPeriod(flashPeriod);
                } else if ("queue".equals(tagName)) {
                    state = ParseState.QUEUE;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    int queueCount = AttributeParser.getIntOrDefault(tagName, attributes, "count", dinamo.getMaximumQueueCount());
                    dinamo.setMaximumQueueCount(queueCount);
                } else if ("polarity".equals(tagName)) {
                    state = ParseState.POLARITY;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    // Both polarity flags default to false, not to the current values.
                    boolean invert = AttributeParser.getBoolOrDefault(tagName, attributes, "invert", false);
                    boolean dc3 = AttributeParser.getBoolOrDefault(tagName, attributes, "dc-3-rail", false);
                    dinamo.setInvertPolarity(invert);
                    dinamo.setDc3Rail(dc3);
                } else if ("acceleration".equals(tagName)) {
                    state = ParseState.ACCELERATION;
                    DeviceSettings dinamo = (DeviceSettings) connection.getResponseHandler();
                    int shuntAcc = AttributeParser.getIntOrDefault(tagName, attributes, "shunt", dinamo.getShuntAcceleration());
                    dinamo.setShuntAcceleration(shuntAcc);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // The two tags cast the same handler to different types, IntervalConfig and
            // DeviceSettings. The handler must implement both for both tags to work.
            case UCCI:
                if ("transmission".equals(tagName)) {
                    state = ParseState.TRANSMISSION;
                    IntervalConfig ucci = (IntervalConfig) connection.getResponseHandler();
                    ucci.setTransmissionInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", ucci.getListener()));
                } else if ("queue".equals(tagName)) {
                    state = ParseState.QUEUE;
                    DeviceSettings ucci = (DeviceSettings) connection.getResponseHandler();
                    int queueCount = AttributeParser.getIntOrDefault(tagName, attributes, "count", ucci.getMaximumQueueCount());
                    ucci.setMaximumQueueCount(queueCount);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case PM32:
                if ("transmission".equals(tagName)) {
                    state = ParseState.TRANSMISSION;
                    IntervalConfig pm32 = (IntervalConfig) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", pm32.getListener());
                    pm32.setTransmissionInterval(interval);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case OM32:
                if ("queue".equals(tagName)) {
                    state = ParseState.QUEUE;
                    Oc32Config om32 = (Oc32Config) connection.getResponseHandler();
                    // The queue count falls back to getListener() and is stored with
                    // setQueueCount.
                    int queue = AttributeParser.getIntOrDefault(tagName, attributes, "count", om32.getListener());
                    om32.setQueueCount(queue);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // The handler is cast to IntervalConfig for transmission and to ChannelConfig for
            // queue and channel.
            case OC32:
                if ("transmission".equals(tagName)) {
                    state = ParseState.TRANSMISSION;
                    IntervalConfig oc32 = (IntervalConfig) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", oc32.getListener());
                    oc32.setTransmissionInterval(interval);
                } else if ("queue".equals(tagName)) {
                    state = ParseState.QUEUE;
                    ChannelConfig oc32 = (ChannelConfig) connection.getResponseHandler();
                    int queueCount = AttributeParser.getIntOrDefault(tagName, attributes, "count", oc32.getMaximumQueueCount());
                    oc32.setMaximumQueueCount(queueCount);
                } else if ("channel".equals(tagName)) {
                    state = ParseState.CHANNEL;
                    ChannelConfig oc32 = (ChannelConfig) connection.getResponseHandler();
                    // The channel number falls back to getCurrentState().
                    int nr = AttributeParser.getIntOrDefault(tagName, attributes, "nr", oc32.getCurrentState());
                    oc32.setChannel(nr);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case DTC:
                if ("polarity".equals(tagName)) {
                    state = ParseState.POLARITY;
                    TurntableDriver dtc = (TurntableDriver) connection.getResponseHandler();
                    // The polarity offset falls back to getListener().
                    int offset = AttributeParser.getIntOrDefault(tagName, attributes, "offset", dtc.getListener());
                    dtc.setPolarityOffset(offset);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case DSI2:
                // readLongAddressOffset requires this type's handler to be an
                // AbstractDecoderConfig as well as a Dsi2Device.
                if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("device".equals(tagName)) {
                    state = ParseState.DEVICE;
                    Dsi2Device dsi2 = (Dsi2Device) connection.getResponseHandler();
                    // The device number falls back to getListener(). The branch after this one
                    // tests the same tag, so the first matching branch is the one that runs.
                    int nr = AttributeParser.getIntOrDefault(tagName, attributes, "nr", dsi2.getListener());
                    dsi2.setDeviceNumber(nr);
                } else if ("device".equals(tagName)) {
                    state = ParseState.DEVICE;
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case HSI88:
            case HSI88_USB:
            case UCON_S88: {
                if ("s88-modules".equals(tagName)) {
                    state = ParseState.S88_MODULES;
                    // Unlike the earlier s88-modules group, the handler is cast straight to
                    // StateHolder without an instanceof check.
                    StateHolder hsi88 = (StateHolder) connection.getResponseHandler();
                    Feedback value = readS88Counts(tagName, attributes);
                    hsi88.setState(value);
                } else if ("device".equals(tagName)) {
                    state = ParseState.DEVICE;
                    DeviceNumberSetting hsi88 = (DeviceNumberSetting) connection.getResponseHandler();
                    // The device number falls back to getDeviceNumber().
                    int nr = AttributeParser.getIntOrDefault(tagName, attributes, "nr", hsi88.getDeviceNumber());
                    hsi88.setDeviceNumber(nr);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            }
            case UCON_MANAGER:
                if ("channel".equals(tagName)) {
                    state = ParseState.CHANNEL;
                    // The channel tag's interval falls back to getCurrentState() and is stored
                    // with setEventInterval.
                    ManagerHandler busHandler = (ManagerHandler) connection.getResponseHandler();
                    int interval = AttributeParser.getIntOrDefault(tagName, attributes, "interval", busHandler.getCurrentState());
                    busHandler.setEventInterval(interval);
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("protocols".equals(tagName)) {
                    state = ParseState.PROTOCOLS;
                    // The protocol list built by the nested handler reaches the response handler
                    // in reset, under the PROTOCOLS state.
                    pushChild(protocolsHandler, attributes);
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    readAccessoryAttributes(tagName, attributes);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case CALNEVAN:
                if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    readAccessoryAttributes(tagName, attributes);
                } else if ("queue".equals(tagName)) {
                    state = ParseState.QUEUE;
                    // The queue count falls back to getListener() and is stored with
                    // setMaxQueueCount.
                    FeatureHandlerFactory calnevan = (FeatureHandlerFactory) connection.getResponseHandler();
                    int queue = AttributeParser.getIntOrDefault(tagName, attributes, "count", calnevan.getListener());
                    calnevan.setMaxQueueCount(queue);
                } else if ("receiver".equals(tagName)) {
                    state = ParseState.RECEIVER;
                    FeatureHandlerFactory calnevan = (FeatureHandlerFactory) connection.getResponseHandler();
                    // The receiver port uses a fixed default when the attribute is absent, rather
                    // than a handler getter.
                    int port = AttributeParser.getIntOrDefault(tagName, attributes, "port", 62875);
                    calnevan.setReceiver(port);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case MX10S:
            case MX10N:
                if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    // Only accessory-offset is read here. The shared readAccessoryAttributes would
                    // also read output inversion.
                    AbstractDecoderConfig decoder = (AbstractDecoderConfig) connection.getResponseHandler();
                    boolean accessoryOffset = AttributeParser.getBoolOrDefault(tagName, attributes, "accessory-offset", decoder.isAccessoryOffset());
                    decoder.setAccessoryOffset(accessoryOffset);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case SPROG:
                if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    readAccessoryAttributes(tagName, attributes);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // This type accepts no device-specific child at all.
            case CDB_PC:
                failNoSubtag(tagName);
                break;
            case CDB_CC:
                if ("channel".equals(tagName)) {
                    state = ParseState.CHANNEL;
                    CounterFeedback interval = (CounterFeedback) connection.getResponseHandler();
                    // The channel interval falls back to getCurrentState().
                    interval.setChannelInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", interval.getCurrentState()));
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("mfx".equals(tagName)){
                    state = ParseState.MFX;
                    CounterFeedback trailer = (CounterFeedback) connection.getResponseHandler();
                    // The mfx counter defaults to 0, not to a current value.
                    int counter = AttributeParser.getIntOrDefault(tagName, attributes, "counter", 0);
                    trailer.setCounter(counter);
                } else if ("feedback".equals(tagName)) {
                    state = ParseState.FEEDBACK;
                    CounterFeedback trailer = (CounterFeedback) connection.getResponseHandler();
                    // The CAN feedback id falls back to getListener().
                    int feedbackId = AttributeParser.getIntOrDefault(tagName, attributes, "can-id", trailer.getListener());
                    trailer.setCanFeedbackId(feedbackId);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case LODI_RE:
                if ("channel".equals(tagName)) {
                    state = ParseState.CHANNEL;
                    RektorDevice interval = (RektorDevice) connection.getResponseHandler();
                    interval.setEventInterval(AttributeParser.getIntOrDefault(tagName, attributes, "interval", interval.getCurrentState()));
                } else if ("locomotive".equals(tagName)) {
                    state = ParseState.LOCOMOTIVE;
                    readLongAddressOffset(tagName, attributes);
                } else if ("protocols".equals(tagName)) {
                    state = ParseState.PROTOCOLS;
                    pushChild(protocolsHandler, attributes);
                } else if ("protocol".equals(tagName)) {
                    state = ParseState.PROTOCOL;
                    readAccessoryAttributes(tagName, attributes);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case LODI_S88:
                if ("s88-modules".equals(tagName)) {
                    // The s88-modules child is accepted here, but its attributes are ignored.
                    state = ParseState.S88_MODULES;
                } else {
                    failNoSubtag(tagName);
                }
                break;
            // These three types reject any device-specific child.
            case RC_LINK:
            case BL_GBM16XN:
            case GOT:
                failNoSubtag(tagName);
                break;
            // For a type without its own case the tag is ignored, and the state stays NONE.
            default:
                // do nothing
                break;
        }
    }
}
