/*
 * Parses a wagon element into a Wagon. start creates the wagon through the WagonManager from its
 * name, description and active attributes, then applies type, gauge, cabin side and flag
 * attributes. Each child either sets one property from its attributes or text, or is pushed to a
 * nested handler whose result reset copies onto the wagon when that handler finishes. Address
 * children under interface build up in the AddressListHandler base and are assigned together when
 * interface closes. When the wagon element itself closes, the wagon is attached as a widget and
 * DETECTED is removed from its options.
 */
package app.layout.xml;

import app.io.FileType;
import app.io.Location;
import app.railway.control.ControlType;
import app.railway.control.ElementId;
import app.railway.control.FeedbackSummary;
import app.railway.control.FunctionCatalog;
import app.railway.control.ImageFile;
import app.railway.control.Side;
import app.railway.control.VehicleEvent;
import app.railway.control.VehicleType;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import app.railway.control.WagonType;
import app.control.modules.DecoderUtils;
import train.net.protocol.Address;
import train.net.protocol.MotorolaAddress;
import train.net.protocol.Protocol;
import app.railway.control.Gauge;
import app.util.EnumBitSet;
import app.util.LengthUnit;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class WagonParser extends AddressListHandler<Wagon> {
    private WagonState state;
    /**
     * The nested handlers are built once per parser and reused for every wagon it reads.
     */
    private final OptionsHandler<VehicleEvent> optionsParser;
    private final ConfigurationHandler         configurationParser;
    private final FunctionHandler              functionsParser;
    private final FeedbackParser               feedbackParser;
    private final BlockPermissionsParser       permissionsParser;

    private LengthUnit lengthUnit;
    private final WagonManager wagonFactory;
    private Wagon wagon;

    enum WagonState {
        NONE, DESCRIPTION, ID, OPTIONS, INTERFACE, ADDRESS, DECODER,
        CONFIGURATION, TYPE, LENGTH, FEEDBACK, IMAGE, SPEED, FUNCTIONS,
        PERMISSIONS, COMMENT;
    }

    public WagonParser(LayoutSource context) {
        super(context, 2);
        this.state = WagonState.NONE;
        this.optionsParser = new StyleParser(this, context, VehicleEvent.class);
        this.configurationParser = new ConfigurationHandler(context);
        this.functionsParser = new FunctionHandler(context, FunctionCatalog.forType(VehicleType.WAGON), 32);
        this.feedbackParser = new FeedbackParser(context);
        this.permissionsParser = new BlockPermissionsParser(context);
        this.wagonFactory = getContext().getSwitches();
    }

    /**
     * Compares references, not contents, so setOptions is skipped only when without returns the
     * same set object.
     */
    private void applyDetectedState() {
        EnumBitSet<VehicleEvent> opts = wagon.getOptions();
        EnumBitSet<VehicleEvent> ld = opts.without(VehicleEvent.DETECTED);
        if (opts != ld) wagon.setOptions(ld);
    }

    /**
     * A detected flag takes its position from the turntable registry's current state; a control
     * flag sets the side to BOTH, which overrides the cabin side start set just before.
     */
    private void applyFlags(final String e, Attributes a) {
        boolean det = AttributeParser.getBoolOrDefault(e, a, "detected", false);
        boolean ctl = AttributeParser.getBoolOrDefault(e, a, "control",  false);
        if (det) {
            FeedbackSummary fs = getContext().getTurntable().getRegistry();
            wagon.setPosition(fs.getState());
        }
        if (ctl) {
            wagon.setSide(Side.BOTH);
        }
    }

    /**
     * Each case takes a result only from the handler that matches the state, and always returns to
     * NONE so later children can open.
     */
    @Override
    public void reset(ElementHandler<?> child) {
        switch (state) {
            case OPTIONS: {
                if (child == optionsParser) {
                    EnumBitSet<VehicleEvent> opts = optionsParser.build();
                    wagon.setOptions(opts);
                    // The DETECTED and CONTROL options have the same effects as the detected and
                    // control attributes in applyFlags.
                    if (opts.contains(VehicleEvent.DETECTED)) {
                        FeedbackSummary fs = getContext().getTurntable().getRegistry();
                        wagon.setPosition(fs.getState());
                    }
                    if (opts.contains(VehicleEvent.CONTROL)) {
                        wagon.setSide(Side.BOTH);
                    }
                }
                state = WagonState.NONE;
                break;
            }
            case CONFIGURATION: {
                if (child == configurationParser) {
                    wagon.setTarget(configurationParser.createConfiguration());
                }
                state = WagonState.NONE;
                break;
            }
            case PERMISSIONS: {
                if (child == permissionsParser) {
                    wagon.setFilter(permissionsParser.buildPermissions());
                }
                state = WagonState.NONE;
                break;
            }
            case FEEDBACK: {
                if (child == feedbackParser) {
                    wagon.setPosition(feedbackParser.getFeedback());
                }
                state = WagonState.NONE;
                break;
            }
            case FUNCTIONS: {
                if (child == functionsParser) {
                    wagon.setFunctions(functionsParser.buildResult());
                }
                state = WagonState.NONE;
                break;
            }
        }
        super.reset(child);
    }

    /**
     * Text children (description, id, length, comment) are read from v at their closing tag;
     * states that read everything at their start tag, such as IMAGE, SPEED and DECODER, just go
     * back to NONE here.
     */
    @Override
    public void endElement(final String e, CharSequence v) throws SAXException {
        WagonState state2 = state;
        switch (state) {
            case NONE: {
                attachWidget(wagon);
                // The widget is attached while DETECTED may still be set; the option is removed
                // only afterwards.
                applyDetectedState();
                endTag(e);
                return;
            }
            case INTERFACE: { // address+
                wagon.setAssignment(build());
                state2 = WagonState.NONE;
                break;
            }
            case DESCRIPTION: {
                String desc = AttributeParser.toText(e, v);
                wagon.setDescription(desc);
                state2 = WagonState.NONE;
                break;
            }
            case ID: {
                ElementId id = AttributeParser.toId(e, v);
                wagon.setId(id);
                state2 = WagonState.NONE;
                break;
            }
            case LENGTH: {
                // Converted with the unit read from the length start tag.
                float len = parseFloat(e, v, lengthUnit);
                wagon.setLength(len);
                state2 = WagonState.NONE;
                break;
            }
            case COMMENT: {
                String notes = AttributeParser.asText(e, v);
                wagon.setComment(notes);
                state2 = WagonState.NONE;
                break;
            }
            case ADDRESS: {
                // Returns to INTERFACE rather than NONE, so further address children can follow.
                addValue(e, v);
                state2 = WagonState.INTERFACE;
                break;
            }
            default: {
                state2 = WagonState.NONE;
                break;
            }
        }
        this.state = state2;
    }

    /**
     * Text-only children set state2 and break to the assignment at the end; every other child sets
     * state directly and then either returns or pushes a nested handler.
     */
    @Override
    public void startChild(final String e, final Attributes a) {
        WagonState state2 = state;
        switch (state2) {
            case NONE: { BaseXmlParser<?> parser;
                if ("description".equals(e)) { state2 = WagonState.DESCRIPTION; break; }
                else if ("id".equals(e))     { state2 = WagonState.ID;          break; }
                else if ("options".equals(e)) {
                    state = WagonState.OPTIONS;
                    parser = optionsParser;
                } else if ("interface".equals(e)) {
                    state = WagonState.INTERFACE;
                    // The interface's slot lookup becomes the wagon's target, and its attributes
                    // go to readAddress before any address children arrive.
                    wagon.setTarget(parseSlotLookup(e, a, ControlType.VEHICLES, true));
                    readAddress(e, a);
                    return;
                } else if ("length".equals(e)) {
                    state = WagonState.LENGTH;
                    // Kept so endElement can convert the length text when the element closes.
                    lengthUnit = parseDefaultUnit(e, a);
                    return;
                } else if ("image".equals(e)) {
                    state = WagonState.IMAGE;
                    String filename = a.getValue("file");
                    // Without a file attribute no image is set, but IMAGE is still entered so the
                    // closing tag balances.
                    if (filename != null) {
                        Location src = resolvePath(FileType.IMAGE, filename);
                        wagon.setTarget(ImageFile.fromSource(src));
                    }
                    return;
                } else if ("feedback".equals(e)) {
                    state = WagonState.FEEDBACK;
                    parser = feedbackParser;
                } else if ("feedback-offset".equals(e)) {
                    // This shares the FEEDBACK state, but no handler is pushed, so its closing tag
                    // reaches the default branch of endElement. The offsets apply only when the
                    // wagon already has an end position, with front and rear defaulting to 0
                    // before unit conversion.
                    state = WagonState.FEEDBACK;
                    if (!wagon.getEndPosition().isEmpty()) {
                        FeedbackSummary fs = getContext().getTurntable().getRegistry();
                        LengthUnit unit = parseDefaultUnit(e, a);
                        float front = unit.apply(AttributeParser.getFloatOrDefault(e, a, "front", 0f));
                        float rear  = unit.apply(AttributeParser.getFloatOrDefault(e, a, "rear",  0f));
                        wagon.setPosition(fs.getStateFor(front, rear));
                    }
                    return;
                } else if ("comment".equals(e)) {
                    state2 = WagonState.COMMENT;
                    break;
                } else if ("speed".equals(e)) {
                    state = WagonState.SPEED;
                    SpeedUnit unit = parseSpeedUnit(e, a);
                    float sp = AttributeParser.getFloatOrDefault(e, a, "max", 0f);
                    wagon.setSpeed(unit.apply(sp));
                    return;
                } else if ("decoder".equals(e)) {
                    state = WagonState.DECODER;
                    attachWidget(wagon);
                    Protocol p = AttributeParser.getEnumOrDefault(e, a, "protocol", Protocol.NONE);
                    boolean polarity = AttributeParser.getBoolOrDefault(e, a, "direction", false);
                    boolean old = AttributeParser.getBoolOrDefault(e, a, "old", false);
                    // The wagon decoder is the protocol's decoder type (DecoderUtils.protocolTypeFor;
                    // 'old' picks the old Motorola one); the address types hold no polarity, so
                    // 'direction' is read but not kept.
                    Address decoder = old && p.isMotorola() ? MotorolaAddress.OLD_ADDRESS
                            : DecoderUtils.protocolTypeFor(p, null);
                    wagon.setDecoder(decoder);
                    return;
                } else if ("configuration".equals(e)) {
                    state = WagonState.CONFIGURATION;
                    parser = configurationParser;
                } else if ("functions".equals(e)) {
                    state = WagonState.FUNCTIONS;
                    parser = functionsParser;
                } else if ("permissions".equals(e)) {
                    state = WagonState.PERMISSIONS;
                    parseChildElement(permissionsParser, e, a);
                    return;
                } else {
                    failNoSubtag(e);
                    return;
                }
                // Options, feedback, configuration and functions are handled by their own parsers;
                // reset copies the result back using the state set above.
                pushChild(parser, a);
                return;
            }
            case INTERFACE: {
                // Only address children are allowed under interface; any other tag falls through
                // to the default branch and fails.
                if ("address".equals(e)) {
                    state2 = WagonState.ADDRESS;
                    break;
                }
            } default: {
                failNoSubtag(e);
                return;
            }
        }
        state = state2;
    }

    @Override
    public void start(Attributes a) {
        final String e = getTagName();
        // Drops the previous wagon and resets the length unit before the next wagon is built.
        clear();
        String name = AttributeParser.getString(e, a, "name");
        String desc = AttributeParser.getStringOrDefault(e, a, "description", "");
        // A wagon is active unless the attribute says false.
        boolean active = AttributeParser.getBoolOrDefault(e, a, "active", true);
        WagonType type = AttributeParser.getEnumOrDefault(e, a, "type", WagonType.UNKNOWN);
        Gauge gauge = AttributeParser.getEnumOrDefault(e, a, "gauge", Gauge.DEFAULT);
        Side cabin = AttributeParser.getEnumOrDefault(e, a, "cabin", Side.NONE);
        this.wagon = wagonFactory.create(name, desc, active);
        wagon.setKind(type);
        wagon.setGauge(gauge);
        wagon.setSide(cabin);
        // Runs after setSide so that a control flag can override the cabin side.
        applyFlags(e, a);
        this.state = WagonState.NONE;
    }

    @Override public Wagon getValue() { return wagon; }

    @Override public String getTagName() { return "wagon"; }

    @Override
    public void clear() {
        super.clear();
        lengthUnit = LengthUnit.DEFAULT;
        wagon = null;
    }
}
