package app.layout.xml;

import app.flow.path.RouteMarker;
import app.flow.path.RouteOrder;
import app.flow.path.RouteSequence;
import app.railway.control.Block;
import app.railway.control.DirectedElement;
import app.railway.control.GroupSide;
import app.railway.control.RouteFlag;
import app.railway.control.RouteItem;
import app.railway.control.RouteLink;
import app.railway.control.Train;
import app.railway.control.TransitionRules;
import app.railway.control.WaitingChance;
import app.util.DequeList;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;

/**
 * Parses the current block representation used in XML layout files.
 * <p>
 * A block definition consists of an ordered list of block track parts, optional
 * station context, display and selection properties, supported behavioral flags,
 * waiting-position policy and signal assignments for entering, waiting on and
 * leaving the block.
 * </p>
 */
public final class BlockHandler
    extends BaseXmlParser<RouteItem> {

    /**
     * Current state of the block-specific XML parser.
     */
    enum BlockState {
        /**
         * No known nested section is currently being processed.
         */
        NONE,

        /**
         * Processing a nested block element.
         */
        BLOCK,

        /**
         * Processing signal assignments used while waiting in the block.
         */
        WAIT,

        /**
         * Processing signal assignments used when entering the block.
         */
        ENTER,

        /**
         * Processing signal assignments used when leaving the block.
         */
        LEAVE,

        /**
         * Processing operational options and flags.
         */
        OPTIONS
    }

    /**
     * Blocks with their sides in their declaration order.
     */
    private final DequeList<DirectedElement> elements;

    /**
     * Station associated with this block, or {@code null} for stationless blocks.
     */
    private Train station;

    /**
     * Visual line-end marker used when the block is drawn in the GUI.
     */
    private RouteMarker marker;

    /**
     * Policy used to choose between connected paths.
     */
    private RouteOrder selection;

    /**
     * Operational flags describing block usage.
     */
    private EnumBitSet<RouteFlag> flags;

    /**
     * Waiting policy read from the {@code <wait>} element.
     */
    private WaitingChance waitTiming;

    /**
     * Signals or functions that must change when trains enter the block.
     */
    private ImmutableList2<RouteLink> enterRoutes;

    /**
     * Signals or functions that must change while a block is occupied.
     */
    private ImmutableList2<RouteLink> waitRoutes;

    /**
     * Signals or functions that must change when trains leave the block.
     */
    private ImmutableList2<RouteLink> leaveRoutes;

    /**
     * Current state of this handler's finite state machine.
     */
    private BlockState state;

    /**
     * Tag name used for the currently processed block element.
     */
    private String elementName;

    /**
     * Parser for enter, wait and leave signal lists.
     */
    private final FunctionsParser blocksHandler;

    /**
     * Shared parser for block operations represented as flag options.
     */
    private final OptionsHandler<RouteFlag> optionsBuilder;

    /**
     * Creates a block parser for a model parsing context.
     * <p>
     * The generic signal-list parser is reused for all three signal-list sections.
     * </p>
     *
     * @param context the current model parsing context
     */
    public BlockHandler(LayoutSource context) {
        super(context);

        /* This handler is reused for enter-, leave- and wait lists. */
        this.state = BlockState.NONE;
        // Only state and the final fields are set here. The remaining fields get their values from
        // clear, which readBlock calls at the start of every element.
        this.elements = DequeList.empty();
        // One FunctionsParser serves enter, wait and leave, so each section's result must be taken
        // in endChild before the next section restarts it.
        this.blocksHandler = new FunctionsParser(context);
        this.optionsBuilder = new SignalCache(
            this, context, RouteFlag.class);
    }

    /**
     * Returns the default root element name.
     *
     * @return root element name
     */
    @Override
    public String getName() {
        return "block";
    }

    /**
     * Stores the output of a completed sub-handler.
     *
     * @param sub completed child handler
     */
    @Override
    public void reset(ElementHandler<?> sub) {
        // Each case compares the finished handler by identity. Only OPTIONS, ENTER, WAIT and LEAVE
        // reset the state here; in NONE or BLOCK the state is left to endElement.
        switch (state) {

            case OPTIONS:
                /* Read general options. */
                if (sub == optionsBuilder) {
                    // The read options replace the flags completely, including any CRITICAL or
                    // SHUNT flag added from the root attributes in readBlock.
                    flags = optionsBuilder.build();
                }
                state = BlockState.NONE;
                break;

            /* Read enter blocks. */
            case ENTER:
                if (sub == blocksHandler) {
                    enterRoutes = blocksHandler.buildFunctions();
                }
                state = BlockState.NONE;
                break;

            /* Read wait blocks. */
            case WAIT:
                if (sub == blocksHandler) {
                    waitRoutes = blocksHandler.buildFunctions();
                }
                state = BlockState.NONE;
                break;

            /* Read leave blocks. */
            case LEAVE:
                if (sub == blocksHandler) {
                    leaveRoutes = blocksHandler.buildFunctions();
                }
                state = BlockState.NONE;
                break;

            default:
                break;
        }

        super.reset(sub);
    }

    /**
     * Handles character data inside the block.
     *
     * @param tag     the tag name
     * @param content the character data
     */
    @Override
    public void endElement(String tag, CharSequence content) {
        // In NONE, the end tag is treated as the block element's own. In any other state, such as
        // BLOCK after a nested block tag, the parser simply returns to NONE.
        switch (state) {
            case NONE:
                endTag(tag);
                break;

            default:
                // terminate state
                state = BlockState.NONE;
                break;
        }
    }

    /**
     * Derives the effective selection side for one block in a list.
     * <p>
     * Missing values are interpreted as {@code BOTH} sides. An explicit
     * {@code none} value is replaced with {@code BOTH} so that parsed block entries
     * always carry a usable side orientation.
     * </p>
     *
     * @param block the referenced block
     * @param tag   the current tag name
     * @return selected side; never {@code GroupSide.NONE}
     */
    private GroupSide parseSide(Block block, String tag, Attributes attributes) {
        GroupSide defSide = AttributeParser.getEnumOrDefault(tag, attributes, "side", GroupSide.NONE);

        if (defSide.isSet()) {
            return defSide;
        } else {
            /*
             * No side given: the block is used on both sides.
             */
            return GroupSide.BOTH;
        }
    }

    /**
     * Begins parsing of a block child element.
     * <p>
     * Nested block tags are converted into block references immediately. Option,
     * enter, wait and leave elements change the parser state and are
     * completed when the corresponding end tag is reached. Every unsupported tag
     * rejects the layout file.
     * </p>
     *
     * @param tag        name of the child element
     * @param attributes attributes supplied with the child element
     */
    @Override
    @SneakyThrows
    public void startChild(String tag, Attributes attributes) {
        switch (state) {

            case NONE:
                /* Current section is the track part list. */
                if ("block".equals(tag)) {
                    state = BlockState.BLOCK;

                    // The name must resolve to an existing block, or the layout is rejected.
                    // Nothing here rejects a block that is already in the list, and entries keep
                    // document order.
                    String bname = AttributeParser.getString(tag, attributes, "name");
                    final Block block = getContext()
                        .getTimetable().getByName(bname);

                    if (block == null) {
                        throw XmlErrors.wrongAttributeValue(tag, "name", bname);
                    }

                    final GroupSide side = parseSide(block, tag, attributes);
                    elements.add(DirectedElement.of(block, side));

                } else if ("options".equals(tag)) {
                    state = BlockState.OPTIONS;

                    pushChild(optionsBuilder, attributes);
                } else {
                    if ("enter".equals(tag)) {
                        state = BlockState.ENTER;
                    } else if ("wait".equals(tag)) {
                        state = BlockState.WAIT;

                        // Only wait carries a waiting policy in its attributes; enter and leave
                        // keep only their signal lists.
                        waitTiming = parseRandomChance(tag, attributes);
                    } else if ("leave".equals(tag)) {
                        state = BlockState.LEAVE;
                    } else {
                        failNoSubtag(tag);
                        throw null;
                    }

                    processor.consume(blocksHandler);
                    // The shared parser is attached and restarted with the current tag and
                    // attributes for each of the three sections.
                    blocksHandler.startFunctions(tag, attributes);
                }
                break;

            default:
                // Once a nested block, options or signal section is open, no further child element
                // is accepted.
                failNoSubtag(tag);
                throw null;
        }
    }

    /**
     * Reads the root element properties.
     *
     * @param attributes attributes
     */
    @Override
    public void start(Attributes attributes) {
        // start always passes "block", so the blocks and station forms in readBlock are reached
        // only when readBlock is called directly with those tags.
        final String elementName = getName();

        readBlock(elementName, attributes);
    }

    /**
     * Returns the parsed block.
     *
     * @return the value to use
     */
    @Override
    public RouteItem getValue() {
        // Each call builds a new RouteItem from the current fields.
        return buildBlock();
    }

    @Override
    public String getTagName() {
        // Between clear and readBlock this is the default name; afterwards it is the root tag
        // actually read.
        return elementName;
    }

    /**
     * Resets all fields so that the next block can be read.
     */
    @Override
    public void clear() {
        elementName = getName();

        // elements is emptied in place rather than replaced, so a sequence built earlier that
        // still shares the list would see it emptied.
        elements.clear();
        station = null;
        selection = RouteOrder.ORDER;
        marker = RouteMarker.NONE;
        flags = RouteItem.DEFAULT_TYPE;
        enterRoutes = ImmutableList2.empty();
        leaveRoutes = ImmutableList2.empty();
        waitRoutes = ImmutableList2.empty();
        waitTiming = WaitingChance.NEVER;
    }

    /**
     * Creates the block from the values read so far.
     * <p>
     * Note that the collected lists may be aliased by the resulting block
     * instance, so changes to the collections should be avoided.
     * </p>
     *
     * @return the block
     */
    public RouteItem buildBlock() {
        final TransitionRules routes = TransitionRules.of(
            enterRoutes, waitRoutes, leaveRoutes);

        return RouteItem.of(buildEntries(), marker,
            selection, flags, waitTiming, routes);
    }

    /**
     * Creates the track part list.
     * <p>
     * Note that this section may be empty.
     * </p>
     *
     * @return the content
     */
    public RouteSequence buildEntries() {
        return RouteSequence.of(station, elements);
    }

    @SneakyThrows
    public void readBlock(String tag, Attributes attributes) {
        // clear runs first, so the root attributes are layered on the default selection, marker
        // and flags.
        clear();

        elementName = tag;

        // In the single-block form, the root element names its one block itself, and neither
        // selection nor station is read.
        if ("block".equals(tag)) {
            String bname = AttributeParser.getString(tag, attributes, "name");
            final Block block = getContext()
                .getTimetable().getByName(bname);

            if (block == null) {
                throw XmlErrors.invalidAttributeValue(tag, bname);
            }

            final GroupSide side = parseSide(block, tag, attributes);

            elements.add(DirectedElement.of(block, side));
        } else if ("blocks".equals(tag) || "station".equals(tag)) {
            // The station form also sets station, which buildEntries passes on. The blocks form
            // leaves it null.
            if ("station".equals(tag)) {
                String sname = AttributeParser.getString(tag, attributes, "name");
                station = getContext().getLaneList()
                    .getByName(sname);

                if (station == null) {
                    throw XmlErrors.invalidAttributeValue(tag, sname);
                }
            }

            selection = AttributeParser.getEnumOrDefault(tag, attributes, "selection", selection);
        } else {
            // Any other root tag rejects the layout.
            throw XmlErrors.noSubHandler(tag);
        }

        marker = AttributeParser.getEnumOrDefault(tag, attributes, "marker", marker);

        // critical and shunt are exclusive here: when both are true, only CRITICAL is added.
        // Either flag is lost if a later options element replaces flags.
        if (AttributeParser.getBoolOrDefault(tag, attributes, "critical", false)) {
            flags = flags.with(RouteFlag.CRITICAL);
        } else if (AttributeParser.getBoolOrDefault(tag, attributes, "shunt", false)) {
            flags = flags.with(RouteFlag.SHUNT);
        }

        state = BlockState.NONE;
    }
}
