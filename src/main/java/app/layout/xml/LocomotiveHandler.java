package app.layout.xml;

import app.io.FileType;
import app.io.Location;
import app.railway.control.ControlType;
import app.railway.control.Detection;
import app.railway.control.Direction;
import app.railway.control.ElementId;
import app.railway.control.FeedbackOffsets;
import app.railway.control.FeedbackSummary;
import app.railway.control.Fuel;
import app.railway.control.FunctionCatalog;
import app.railway.control.ImageFile;
import app.railway.control.LocomotiveType;
import app.railway.control.Locomotive2;
import app.railway.control.Maintenance;
import app.railway.control.Polarity;
import app.railway.control.Side;
import app.railway.control.SignalDelay;
import app.railway.control.SpeedProfile;
import app.railway.control.StepPlan;
import app.railway.control.TrackSectionFactory;
import app.railway.control.VehicleType;
import app.railway.control.Gauge;
import app.util.DurationUnit;
import app.util.EnumBitSet;
import app.util.LengthUnit;
import app.util.SpeedUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import train.net.protocol.Address;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a locomotive declaration from the internal XML layout format.
 * <p>
 * A locomotive is created through the {@link TrackSectionFactory} supplied by
 * the layout context, then completed with interface data,
 * maintenance information and other optional child declarations.
 * </p>
 */
public final class LocomotiveHandler
    extends AddressListHandler<Locomotive2> {

    /**
     * XML element states used by this handler.
     */
    enum LocoState {
        /**
         * Before or between known child elements.
         */
        NONE,

        /**
         * Reading the {@code <description>} element.
         */
        DESCRIPTION,

        /**
         * Reading the {@code <id>} element.
         */
        ID,

        /**
         * Reading detection and control options.
         */
        OPTIONS,

        /**
         * Reading the preliminary element of an interface declaration.
         */
        INTERFACE,

        /**
         * Reading an interface address.
         */
        ADDRESS,

        /**
         * Reading the decoder element.
         */
        DECODER,

        /**
         * Reading configuration variable settings.
         */
        CONFIGURATION,

        /**
         * Reading speed-control data.
         */
        SPEED_CONTROL,

        /**
         * Reading maximum-speed elements.
         */
        SPEED,

        /**
         * Reading acceleration information.
         */
        ACCELERATION,

        /**
         * Reading deceleration information.
         */
        DECELERATION,

        /**
         * Reading signal-delay information.
         */
        DELAY,

        /**
         * Reading the locomotive length.
         */
        LENGTH,

        /**
         * Reading feedback offset definitions.
         */
        FEEDBACK,

        /**
         * Reading an image reference.
         */
        IMAGE,

        /**
         * Reading function declarations.
         */
        FUNCTIONS,

        /**
         * Reading permissions.
         */
        PERMISSIONS,

        /**
         * Reading vehicle-maintenance configuration.
         */
        MAINTENANCE,

        /**
         * Reading fuel configuration.
         */
        FUEL,

        /**
         * Reading cumulative driving totals.
         */
        TOTAL,

        /**
         * Reading a comment.
         */
        COMMENT
    }

    /**
     * Parser for the optional {@code <options>} element.
     */
    private final OptionsHandler<Detection> optionsBuilder;

    /**
     * Parser for the optional {@code <configuration>} element.
     */
    private final ConfigurationHandler configBuilder;

    /**
     * Parser for cumulative distance and operating-hour totals.
     */
    private final TotalHandler totalBuilder;

    /**
     * Parser for the optional {@code <speed-control>} element.
     */
    private final SpeedControlParser speedControl;

    /**
     * Parser for the optional {@code <functions>} element.
     */
    private final FunctionHandler functionsBuilder;

    /**
     * Parser for the optional {@code <feedback>} element.
     */
    private final FeedbackParser feedbackBuilder;

    /**
     * Parser for the optional {@code <permissions>} element.
     */
    private final BlockPermissionsParser permissionsBuilder;

    /**
     * Factory used to create the locomotive node for the current layout.
     */
    private final TrackSectionFactory locomotiveFactory;

    /**
     * Unit read from the {@code <length>} element.
     */
    private LengthUnit lengthUnit;

    /**
     * Current XML parser state.
     */
    private LocoState state = LocoState.NONE;

    /**
     * Locomotive currently being assembled.
     */
    private Locomotive2 locomotive;

    /**
     * Creates a locomotive handler for a model layout.
     * <p>
     * Child parsers are prepared immediately and attached to the layout only when the
     * corresponding XML section is processed.
     * </p>
     *
     * @param context the current dynamic control context
     */
    public LocomotiveHandler(LayoutSource context) {
        super(context, 4);

        // Each child parser is built once and reused for every locomotive this handler reads.
        // endChild recognises a finished child by comparing it with these fields by identity, so
        // they must stay the same instances that are passed to startHandler or attach.
        this.optionsBuilder = new ActionCache(this,
            context, Detection.class);
        this.configBuilder = new ConfigurationHandler(context);
        this.totalBuilder = new TotalHandler(context);
        this.speedControl = new SpeedControlParser(context);
        this.functionsBuilder = new FunctionHandler(context,
            FunctionCatalog.forType(VehicleType.LOCOMOTIVE), 32);
        this.feedbackBuilder = new FeedbackParser(context);
        this.permissionsBuilder = new BlockPermissionsParser(context);

        // The factory is looked up once here, so every locomotive this handler creates comes from
        // the factory the context held at construction time.
        this.locomotiveFactory = getContext()
            .getSensors();
    }

    /**
     * Clears the locomotive-detection flag after a complete declaration.
     */
    private void applyDetectedFlag() {
        // DETECTED only matters while parsing. The OPTIONS branch of endChild reads it to choose
        // feedback offsets, and it is removed here once the element is complete.
        final EnumBitSet<Detection> flags =
            locomotive.getOptions();
        final EnumBitSet<Detection> updated =
            flags.without(Detection.DETECTED);

        // The comparison is by reference, so setOptions runs only when without returned a
        // different set instance.
        if (flags != updated) {
            locomotive.setOptions(updated);
        }
    }

    /**
     * Reads the locomotive options embedded as attributes in the preceding tag.
     * <p>
     * A detection status selects empty feedback-offset metadata. The rack flag
     * replaces the options with the default options plus the rack option.
     * </p>
     *
     * @param tag        the current tag name
     * @param attributes the attributes of the preceding tag
     */
    private void applyDetectionFlags(String tag, Attributes attributes) {
        // detected defaults to true, so a tag without the attribute still sets the empty
        // feedback-offset metadata below.
        final boolean detected =
            AttributeParser.getBoolOrDefault(tag,
                attributes, "detected", true);
        final boolean rack =
            AttributeParser.getBoolOrDefault(tag,
                attributes, "rack", false);

        if (detected) {
            locomotive.setPosition(FeedbackOffsets.NONE_OFFSET);
        }

        // The rack flag replaces the whole option set rather than adding to it. A later options
        // element in turn replaces this value.
        if (rack) {
            locomotive.setOptions(Locomotive2.OPTIONS_TYPE
                .with(Detection.RACK));
        }
    }

    /**
     * Attaches a completed child value to the current locomotive.
     *
     * @param handler the completed child handler
     */
    @Override
    public void reset(ElementHandler<?> handler) {
        // Every branch checks the handler by identity, so a child that belongs to a different
        // state is ignored instead of being stored in the wrong field.
        switch (state) {

            case OPTIONS:
                /* Options have been read successfully. */
                if (handler == optionsBuilder) {
                    final EnumBitSet<Detection> readOptions = optionsBuilder.build();

                    // The read options overwrite everything start set, including the rack option
                    // taken from the tag attributes.
                    locomotive.setOptions(readOptions);

                    // With DETECTED set, the offsets come from the model's current feedback
                    // summary. A later feedback or feedback-offset element still overrides them.
                    if (readOptions.hasElement(Detection.DETECTED)) {
                        final FeedbackSummary s = getContext()
                            .getTurntable().getRegistry();
                        locomotive.setPosition(s
                            .getState());
                    }
                }
                break;

            case CONFIGURATION:
                /* Configuration variables have been read successfully. */
                if (handler == configBuilder) {
                    locomotive.setTarget(configBuilder.createConfiguration());
                }
                break;

            case PERMISSIONS:
                /* Permissions have been read successfully. */
                if (handler == permissionsBuilder) {
                    locomotive.setFilter(permissionsBuilder.buildPermissions());
                }
                break;

            case FEEDBACK:
                /* Feedback has been read successfully. */
                if (handler == feedbackBuilder) {
                    locomotive.setPosition(feedbackBuilder.getFeedback());
                }
                break;

            case FUNCTIONS:
                /* Functions have been read successfully. */
                if (handler == functionsBuilder) {
                    locomotive.setFunctions(functionsBuilder.buildResult());
                }
                break;

            case SPEED_CONTROL:
                if (handler == speedControl) {
                    // The step count is read again here rather than remembered from the start tag.
                    // Both profiles are sampled at the count the locomotive has when the element
                    // ends.
                    final int steps = locomotive.getSteps();
                    final SpeedProfile forwardProfile = speedControl.speedAt(steps);
                    final SpeedProfile backwardProfile = speedControl.getBackwardSpeedAt(steps);
                    locomotive.setSpeedInfo(forwardProfile, Direction.FORWARD);
                    locomotive.setSpeedInfo(backwardProfile, Direction.BACKWARD);
                }
                break;

            case TOTAL:
                if (handler == totalBuilder) {
                    final double res = totalBuilder.getDistance();
                    final long time = totalBuilder.getTime();

                    // Zero distance together with zero time leaves the locomotive's totals
                    // untouched. For example, distance 0.0 with time 0 is skipped, while 0.0 with
                    // time 5 is stored.
                    if (res != 0 || time != 0) {
                        locomotive.tryLoad(locomotive.getCargo().withDistance(res, time));
                    }
                }
                break;

            default:
                break;
        }

        // The reset to NONE happens whether or not the handler matched, so the next sibling
        // element is again recognised by startChild.
        state = LocoState.NONE;
        super.reset(handler);
    }

    /**
     * Completes the current element with its text content.
     *
     * @param tag     the current tag name
     * @param content the accumulated character data
     * @throws SAXException if the content is invalid
     */
    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {
        // Every end tag returns the parser to NONE unless a case picks another state.
        LocoState newState = LocoState.NONE;

        switch (state) {
            /* No child element is open, so the locomotive element itself ends. */
            case NONE:
                attachWidget(locomotive);

                // The detection flag is cleared only after all children have been processed, so
                // the OPTIONS branch of endChild could still see it. buildValue runs after that.
                applyDetectedFlag();
                locomotive.setAssignment(build());
                endTag(tag);
                break;

            /* Read comment. */
            case COMMENT:
                final String comment = AttributeParser.asText(tag, content);
                locomotive.setComment(comment);
                break;

            /* Read locomotive description. */
            case DESCRIPTION:
                final String desc = AttributeParser.toText(tag, content);
                locomotive.setDescription(desc);
                break;

            /* Read locomotive ID. */
            case ID:
                final ElementId id = AttributeParser.toId(tag, content);
                locomotive.setId(id);
                break;

            /* Read locomotive length. */
            case LENGTH:
                // lengthUnit was set when the length start tag was read, and clear resets it to
                // the default for each locomotive.
                final float length = parseFloat(tag, content, lengthUnit);
                locomotive.setLength(length);
                break;

            /* Read interface address content. */
            case ADDRESS:
                addValue(tag, content);
                // Going back to INTERFACE rather than NONE lets several address elements follow
                // inside one interface element. The interface end tag then falls to the default
                // case and resets to NONE.
                newState = LocoState.INTERFACE;
                break;

            default:
                break;
        }

        state = newState;
    }

    /**
     * Begins parsing of a locomotive child element.
     * <p>
     * Attribute-only elements are consumed immediately. Elements containing
     * handler-owned content put the parser into a state that causes the matching
     * handler to be attached until its end tag is reached.
     * </p>
     *
     * @param tag        name of the child element
     * @param attributes attributes supplied with the child element
     */
    @Override
    public void startChild(String tag, Attributes attributes) {
        // Only NONE and INTERFACE accept child tags. A tag arriving in any other state, such as
        // inside description or speed, goes to unexpectedTag.
        switch (state) {

            case NONE:
                if ("interface".equals(tag)) {
                    state = LocoState.INTERFACE;

                    locomotive.setTarget(parseSlotLookup(tag, attributes, ControlType.VEHICLES, true));

                    readAddress(tag, attributes);
                } else if ("decoder".equals(tag)) {
                    state = LocoState.DECODER;
                    attachWidget(locomotive);

                    Address decoder = parseProtocol(tag, attributes);
                    locomotive.setModel(decoder);

                    // kickstart is read only for protocols that support it. Otherwise the
                    // attribute is ignored; when it is supported but absent, 0 is stored.
                    if (decoder.getProtocol().isDcc()) {
                        final int k = AttributeParser.getIntOrDefault(tag, attributes, "kickstart", 0);
                        locomotive.setKickstart(k);
                    }
                } else if ("configuration".equals(tag)) {
                    state = LocoState.CONFIGURATION;
                    pushChild(configBuilder, attributes);
                } else if ("speed-control".equals(tag)) {
                    state = LocoState.SPEED_CONTROL;
                    processor.consume(speedControl);

                    // The speed-control parser is sized with the locomotive's step count as it
                    // stands at this moment.
                    speedControl.readWithCount(attributes, locomotive.getSteps());
                } else if ("permissions".equals(tag)) {
                    state = LocoState.PERMISSIONS;
                    parseChildElement(permissionsBuilder, tag, attributes);
                } else if ("functions".equals(tag)) {
                    state = LocoState.FUNCTIONS;
                    readAddress(tag, attributes);
                    pushChild(functionsBuilder, attributes);
                } else if ("description".equals(tag)) {
                    state = LocoState.DESCRIPTION;
                } else if ("id".equals(tag)) {
                    state = LocoState.ID;
                } else if ("length".equals(tag)) {
                    state = LocoState.LENGTH;
                    lengthUnit = BaseXmlParser.parseDefaultUnit(tag, attributes);
                } else if ("feedback-offset".equals(tag)) {
                    state = LocoState.FEEDBACK;
                    /*
                     * Offsets are only applied when the locomotive's feedback offsets are not empty.
                     */
                    if (!locomotive.getEndPosition().isEmpty()) {
                        final FeedbackSummary feedback = getContext().getTurntable()
                            .getRegistry();

                        final LengthUnit unit = BaseXmlParser.parseDefaultUnit(tag, attributes);
                        // front and rear default to 0. Both are converted with the element's unit
                        // before the summary turns them into offsets.
                        final float front = AttributeParser.getFloatOrDefault(tag, attributes, "front", 0);
                        final float rear = AttributeParser.getFloatOrDefault(tag, attributes, "rear", 0);

                        final FeedbackOffsets offsets = feedback.getStateFor(
                            unit.apply(front), unit.apply(rear));

                        locomotive.setPosition(offsets);
                    }
                } else if ("feedback".equals(tag)) {
                    state = LocoState.FEEDBACK;

                    pushChild(feedbackBuilder, attributes);
                } else if ("speed".equals(tag)) {
                    state = LocoState.SPEED;

                    final SpeedUnit unit = BaseXmlParser.parseSpeedUnit(tag, attributes);

                    // A missing max or max-backward yields 0 in that direction. Both values pass
                    // through the same speed unit.
                    final float maxForward = AttributeParser.getFloatOrDefault(tag,
                        attributes, "max", 0.0f);
                    final float maxBackward = AttributeParser.getFloatOrDefault(tag,
                        attributes, "max-backward", 0);
                    locomotive.setSpeedInDirection(unit.apply(maxForward), Direction.FORWARD);
                    locomotive.setSpeedInDirection(unit.apply(maxBackward), Direction.BACKWARD);
                } else if ("acceleration".equals(tag)) {
                    state = LocoState.ACCELERATION;
                    final StepPlan acceleration = BaseXmlParser.parseDelay(tag, attributes);
                    locomotive.setDecoderConfig(acceleration);
                } else if ("deceleration".equals(tag)) {
                    state = LocoState.DECELERATION;
                    final StepPlan deceleration = BaseXmlParser.parseDelay(tag, attributes);
                    locomotive.setConfig(deceleration);
                } else if ("delay".equals(tag)) {
                    state = LocoState.DELAY;

                    final DurationUnit unit = BaseXmlParser.parseUnit(tag,
                        attributes, DurationUnit.BASE);

                    final float base = AttributeParser.getFloatOrDefault(tag,
                        attributes, "value", 0.0f);

                    final float delayForward = AttributeParser.getFloatOrDefault(tag, attributes,
                        "forward", base);
                    final float delayBackward = AttributeParser.getFloatOrDefault(tag,
                        attributes, "backward", base);

                    final SignalDelay delay = SignalDelay.of(unit.apply(delayForward),
                        unit.apply(delayBackward));

                    locomotive.setDelay(delay);
                } else if ("comment".equals(tag)) {
                    state = LocoState.COMMENT;
                } else if ("image".equals(tag)) {
                    state = LocoState.IMAGE;

                    // The file attribute is optional. Without it, the element is accepted and no
                    // image is set.
                    final String fileName = attributes.getValue("file");

                    if (fileName != null) {
                        final Location image = resolvePath(FileType.IMAGE, fileName);
                        final ImageFile imageFile = ImageFile.fromSource(image);

                        locomotive.setTarget(imageFile);
                    }
                }
                /* Read maintenance data? */
                else if ("maintenance".equals(tag)) {
                    state = LocoState.MAINTENANCE;

                    // period has no default here, unlike most attributes read by this handler.
                    final int period = AttributeParser.getInt(tag, attributes, "period");

                    locomotive.setSoundInfo(Maintenance.of(period));
                } else if ("fuel".equals(tag)) {
                    state = LocoState.FUEL;

                    final int start = AttributeParser.getInt(tag, attributes, "start");
                    final int period = AttributeParser.getInt(tag, attributes, "period");
                    // A percentage of -1 means absent, and derived defaults from it. Without
                    // percentage, derived defaults to true; with percentage="25" it defaults to
                    // false. An explicit derived attribute overrides either default.
                    final int consumption = AttributeParser.getIntOrDefault(tag, attributes, "percentage", -1);
                    final boolean auto = AttributeParser.getBoolOrDefault(tag, attributes, "derived", consumption < 0);

                    locomotive.setLoad(Fuel.of(start, period, consumption, auto));
                }
                /* Read total operating data? */
                else if ("total".equals(tag)) {
                    state = LocoState.TOTAL;

                    pushChild(totalBuilder, attributes);
                }
                /* Read detection and control options? */
                else if ("options".equals(tag)) {
                    state = LocoState.OPTIONS;

                    pushChild(optionsBuilder, attributes);
                } else {
                    // Any other child tag of the locomotive is passed to unexpectedTag.
                    failNoSubtag(tag);
                }
                break;
            case INTERFACE:
                // Inside interface, only address is accepted.
                if ("address".equals(tag)) {
                    state = LocoState.ADDRESS;
                } else {
                    failNoSubtag(tag);
                }
                break;

            default:
                failNoSubtag(tag);
                break;
        }
    }

    /**
     * Begins parsing of the {@code <locomotive>} element.
     * <p>
     * The locomotive is created from the mandatory {@code name} and
     * {@code type} attributes. Optional attributes add a description,
     * activation state, gauge, cabin orientation, polarity and initial signal
     * delay. This method also performs detection-flag side effects and reads an
     * optional identifier.
     * </p>
     * <p>
     * Reading a delay attribute applies it symmetrically in both directions.
     * </p>
     *
     * @param attributes attributes of the {@code <locomotive>} element
     */
    @Override
    public void start(Attributes attributes) {
        final String tag = getTagName();
        // clear runs first so nothing from the previous locomotive survives. lengthUnit returns to
        // its default and the old locomotive reference is dropped before a new one is created.
        clear();

        // name and type are read without defaults. All other attributes fall back to the values
        // given here.
        final String name = AttributeParser.getString(tag, attributes, "name");
        final String desc = AttributeParser.getStringOrDefault(tag, attributes, "description", "");
        final boolean active = AttributeParser.getBoolOrDefault(tag, attributes, "active", true);
        final LocomotiveType type = AttributeParser.getEnum(LocomotiveType.class,
            tag, attributes, "type");
        final Gauge gauge = AttributeParser.getEnumOrDefault(tag, attributes,
            "gauge", Gauge.DEFAULT);
        final Side side = AttributeParser.getEnumOrDefault(tag, attributes, "cabin",
            Side.BOTH);
        final Polarity polarity = AttributeParser.getEnumOrDefault(tag, attributes,
            "polarity", Polarity.NORMAL);
        final Direction direction = AttributeParser.getEnumOrDefault(tag, attributes,
            "direction", Direction.FORWARD);
        locomotive = locomotiveFactory.createSection(name, desc, type,
            active, direction);
        // createSection receives only name, description, type, activity and direction, so gauge,
        // side and polarity are set afterwards.
        locomotive.setGauge(gauge);
        locomotive.setSide(side);
        locomotive.setPolarity(polarity);

        // Detection flags are applied before the id, the delay and every child element. Options
        // and feedback elements read later replace what they set.
        applyDetectionFlags(tag, attributes);

        final ElementId id = AttributeParser.getId(tag, attributes);

        // An invalid id attribute is not stored, but an id child element read later can still set
        // one.
        if (id.isValid()) {
            locomotive.setId(id);
        }

        /* The signal delay is optional. */
        final float signalDelay = AttributeParser.getFloatOrDefault(tag, attributes,
            "delay", Float.NaN);

        if (!Float.isNaN(signalDelay)) {
            locomotive.setDelay(SignalDelay.of(signalDelay));
        }

        state = LocoState.NONE;
    }

    /**
     * Returns the locomotive currently being assembled.
     *
     * @return current locomotive, or {@code null} before parsing starts
     */
    @Override
    public Locomotive2 getValue() {
        // Returns null between clear and the next start.
        return growCapacity();
    }

    @Override
    public String getTagName() {
        return "locomotive";
    }

    @Override
    public void clear() {
        super.clear();

        lengthUnit = LengthUnit.DEFAULT;
        locomotive = null;
    }

	/**
	 * @return the current value
	 */
	public final Locomotive2 growCapacity() {
		return locomotive;
	}
}
