/*
 * Builds a Board from a switchboard XML element by handling SAX-style callbacks. start reads the
 * title and grid size, startChild and endElement walk the nested tags, and getValue assembles the
 * result. A ParseState field works as a small state machine. Item tags move it into an item state,
 * and reference child tags such as turnout, signal or feedback move it one level deeper and
 * resolve a named controller through the lookup methods; each end tag steps it back. Items are
 * placed at a moving grid cursor and pick up the enclosing block, lane or turnout group and the
 * track, road or other section. Key mappings are read by a separate handler that takes over until
 * reset returns control.
 */
package app.layout.xml;

import app.io.FileType;
import app.map.item.ActionItem;
import app.map.item.BlockGroup;
import app.map.item.BlockItem;
import app.map.item.Board;
import app.map.item.BoosterItem;
import app.map.item.BufferItem;
import app.map.item.BuildingItem;
import app.map.item.ChangeListener;
import app.map.item.ClockItem;
import app.map.item.CombiSignalItem;
import app.map.item.CrossingItem;
import app.map.item.CurveItem;
import app.map.item.DecouplerItem;
import app.map.item.Direction;
import app.map.item.DirectionItem;
import app.map.item.DirectionItemLegacy;
import app.map.item.FeedbackRoadItem;
import app.map.item.FeedbackTrackItem;
import app.map.item.ImageItem;
import app.map.item.IntersectionItem;
import app.map.item.ItemKind;
import app.map.item.LaneElement;
import app.map.item.LaneGroup;
import app.map.item.LaneItem;
import app.map.item.LightItem;
import app.map.item.LinkRoadItem;
import app.map.item.LinkTrackItem;
import app.map.item.MapElement;
import app.map.item.MapItem;
import app.map.item.PlaceableCurveItem;
import app.map.item.Placeable;
import app.map.item.PlatformItem;
import app.map.item.RelayItem;
import app.map.item.RoadDirectedItem;
import app.map.item.RoadTurnoutItem;
import app.map.item.RouteItem;
import app.map.item.RoutedItem;
import app.map.item.SignalRoadItem;
import app.map.item.SignalTrackItem;
import app.map.item.SoundItem;
import app.map.item.SpeedItem;
import app.map.item.StatefulItem;
import app.map.item.StationItem;
import app.map.item.StraightRoadItem;
import app.map.item.StraightTrackItem;
import app.map.item.TextItem;
import app.map.item.TrackSectionItem;
import app.map.item.TrackTurnoutItem;
import app.map.item.TransferTableItem;
import app.map.item.TurnoutGroup;
import app.map.item.TurnoutItemBase;
import app.map.item.TurntableItem;
import app.railway.control.AccessoryController;
import app.railway.control.Binding;
import app.railway.control.Block;
import app.railway.control.Block2;
import app.railway.control.Block3;
import app.railway.control.Controller;
import app.railway.control.ControlState;
import app.railway.control.CrossingType;
import app.railway.control.LayoutItem;
import app.railway.control.Measurable;
import app.railway.control.RelayType;
import app.railway.control.RollingStock;
import app.railway.control.Route;
import app.railway.control.Signal;
import app.railway.control.Signal2;
import app.railway.control.Signal3;
import app.railway.control.SoundType;
import app.railway.control.TaskHolder;
import app.railway.control.Trajectory;
import app.railway.control.Train;
import app.railway.control.TrackElement;
import app.railway.control.Target;
import app.railway.control.Turntable;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;
import app.railway.control.LightType;
import app.text.Alignment;
import app.text.TextDirection;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.util.ImmutableSet;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Parser of the &lt;switchboard&gt; root element of a layout XML
 *  file. The {@code switchboard} contains {@code key-mappings} and a
 *  grid of {@code item}s; each item's {@code size} attribute
 *  extends it into a run of cells along the item's direction.
 *  Items are grouped by {@code track}, {@code road} and {@code other}
 *  sections and may be assigned to a block, lane or turnout group. */
public final class SwitchboardHandler extends BaseXmlParser<Board> {

    //--- enums ----------------------------------------------------------------------

    enum ParseState {
        /**
         * NONE is the top level between items. An X_ITEM state means an item tag is open whose
         * child tags may bind a reference, and the matching state without the suffix means such a
         * child is open. endElement maps each child state back to its item state, and every state
         * it does not map explicitly ends the item.
         */
        NONE, KEY_MAPPINGS, GRID, ITEM,
        TURNOUT_ITEM, SIGNAL_ITEM, DECOUPLER_ITEM, RELAY_ITEM, LIGHT_ITEM,
        SOUND_ITEM, CROSSING_ITEM, TURNTABLE_ITEM, TRANSFER_TABLE_ITEM,
        FEEDBACK_ITEM, TRACK_ROUTE_ITEM, BOOSTER_ITEM, ACTION_ITEM,
        CLOCK_ITEM, TEXT_ITEM, PLATFORM_ITEM, STATION_ITEM, INTERSECTION_ITEM,
        BUILDING_ITEM, IMAGE_ITEM, FEEDBACK, TURNOUT, SIGNAL, DECOUPLER, RELAY,
        LIGHT, SOUND, CROSSING, TURNTABLE, TURNTABLE_FEEDBACK, TRANSFER_TABLE,
        TRANSFER_TABLE_FEEDBACK, TRACK_ROUTE, BOOSTER, ACTION, STATION,
        INTERSECTION, TEXT, FONT, ALIGN, COLOR, IMAGE } 

    //--- encapsulation --------------------------------------------------------------

    private static Logger logger = Logger.getLogger(SwitchboardHandler.class.getName());

    //--- attributes -----------------------------------------------------------------
    
    private String title;
    /**
     * Board size in grid cells. start uses -1 as the default so it can tell an absent gridWidth or
     * gridHeight from a given one and fall back to the width or height attribute.
     */
    private int gridWidth;
    private int gridHeight;
    /**
     * Replaced by the list the key-mappings handler collected once reset sees that handler return;
     * clear sets it to empty.
     */
    private ImmutableList2<Binding> keyMappings;

    //--- variables ------------------------------------------------------------------
    
    
    private int gridX;
    /**
     * gridX and gridY form the cursor where the next item is placed. Because moveCursor decrements
     * gridY for NORTH, y grows southward.
     */
    private int gridY;
    /**
     * Direction toward which the cursor last moved after an item. Curve items use it as the
     * default start direction when they have no start attribute.
     */
    private Direction direction;
    /**
     * Item whose child tags are being read. Reference children cast it to the subtype that matches
     * the current state, so it must stay set until the item's end tag.
     */
    private MapItem currentItem;
    /**
     * All placed items in order, including the straight filler cells that addItem adds for size.
     */
    private DequeList<MapItem> items = DequeList.empty();
    /**
     * Delegate for the key-mappings subtree; it receives the events through processor.consume and
     * is read back in reset.
     */
    private final KeyMappingsParser keyMapper;
    /**
     * Current position in the tag nesting; see ParseState.
     */
    private ParseState state = ParseState.NONE;

    //--- controlling ----------------------------------------------------------------

    /** Creating a switchboard handler.
     *
     * @param source the source for the layout to create */
    public SwitchboardHandler(LayoutSource source) {
        // Passes the source to the base parser, which provides the lookups, resolvePath and the
        // event processor used below.
        super(source);
        // Built once with the same source and reused for every key-mappings element.
        keyMapper = new KeyMappingsParser(source);
    }

    @Override
    public void start(Attributes attrs) {
        String tagName = getTagName();
        // Clearing first discards the items, targets and cursor of any earlier parse, so one
        // handler can be reused.
        clear();
        title = AttributeParser.getStringOrDefault(tagName, attrs, "title", "");
        gridWidth = AttributeParser.getIntOrDefault(tagName, attrs, "gridWidth", -1);
        gridHeight = AttributeParser.getIntOrDefault(tagName, attrs, "gridHeight", -1);
        // Integer division, so width 430 gives 430/21 = 20 cells, and a missing width as well as
        // gridWidth gives 0.
        if (gridWidth < 0)
            gridWidth = AttributeParser.getIntOrDefault(tagName, attrs, "width", 0)/
                21;
        if (gridHeight < 0)
            gridHeight = AttributeParser.getIntOrDefault(tagName, attrs, "height", 0)/
                21;
        // The root always starts at top level, even if a previous parse stopped inside an item.
        state = ParseState.NONE;
    }

    @Override
    public Board getValue() {
        // Builds a new Board from the current fields on every call, so calling it mid-parse yields
        // the items read so far.
        return createLayout();
    }

    @Override
    public String getTagName() {
        return "switchboard";
    }

    //--- main functions -------------------------------------------------------------

    @Override
    public void clear() {
        // Restores all defaults; the cursor goes to (0,0) facing NORTH.
        title = "";
        gridWidth = 0;
        gridHeight = 0;
        // a board without key-mappings has none
        keyMappings = ImmutableList2.empty();
        items.clear();
        gridX = 0;
        gridY = 0;
        direction = Direction.NORTH;
        currentItem = null;
        // currentTarget and layoutKind are cleared too, so no group or section carries over into
        // the next parse.
        currentTarget = null;
        layoutKind = null;
    }

    @Override
    public void reset(ElementHandler<?> handler) {
        // reset runs when a delegated child handler finishes. Only the key-mappings delegate is
        // used, so only that state needs its result collected before going back to NONE.
        ParseState oldState = state;
        switch (oldState) {
        case KEY_MAPPINGS: keyMappings = keyMapper.getMappings(); state = ParseState.NONE; break;
        default: break;
        }
        // The base class then restores this handler as the receiver of further events.
        super.reset(handler);
    }

    @Override
    public void startChild(String xml, Attributes attrs) {
        switch (state) {
        case NONE:
            // Any tag whose name ends in "item" is treated as a map item, so this test comes
            // before the plain tag names.
            if (xml.endsWith("item")) {
                parseItem(xml, attrs);
            } else if ("grid".equals(xml)) {
                state = ParseState.GRID;
                // Each coordinate defaults to the current cursor, so a grid tag with only gridY
                // keeps the x position.
                gridX = AttributeParser.getIntOrDefault(xml, attrs, "gridX", gridX);
                gridY = AttributeParser.getIntOrDefault(xml, attrs, "gridY", gridY);
            } else if ("block".equals(xml)) {
                String blockName = AttributeParser.getStringOrDefault(xml, attrs, "name", "");
                // An empty name makes a group without a block. A name that does not resolve throws
                // in reportMissing, so currentTarget is not replaced.
                Block block = blockName.isEmpty() ? null : lookupBlock(blockName);
                if (!blockName.isEmpty() && block == null)
                    reportMissing(xml, blockName);
                currentTarget = new BlockGroup(block);
            } else if ("lane".equals(xml)) {
                String laneName = AttributeParser.getStringOrDefault(xml, attrs, "name", "");
                // Lanes are resolved through lookupTrackSignal and wrapped in a LaneGroup, which
                // road items read through currentRoadTarget.
                Target lane = laneName.isEmpty() ? null : lookupTrackSignal(laneName);
                if (!laneName.isEmpty() && lane == null)
                    reportMissing(xml, laneName);
                currentTarget = new LaneGroup(lane);
            } else if ("turnout".equals(xml)) {
                String turnoutName = AttributeParser.getStringOrDefault(xml, attrs, "name", "");
                // The allowed states come from state, state2, state3 and so on; see parseStates.
                ImmutableSet<TurnoutState> allowed = parseStates(xml, attrs);
                TrackElement turnout = null;
                if (!turnoutName.isEmpty()) {
                    // The named component must be a TrackElement; any other kind, or none, is
                    // reported as missing.
                    Controller controller = lookupComponent(turnoutName);
                    if (controller instanceof TrackElement) {
                        turnout = (TrackElement) controller;
                    } else {
                        reportMissing(xml, turnoutName);
                    }
                }
                currentTarget = new TurnoutGroup(turnout, allowed);
            } else if ("track".equals(xml)) {
                // Sections choose which factory parseItem uses until the matching end tag resets
                // layoutKind.
                layoutKind = ItemKind.TRACK;
            } else if ("road".equals(xml)) {
                layoutKind = ItemKind.ROAD;
            } else if ("other".equals(xml)) {
                layoutKind = ItemKind.OTHER;
            } else if ("key-mappings".equals(xml)) {
                state = ParseState.KEY_MAPPINGS;
                // From here on the processor sends events to keyMapper, and reset collects its
                // mappings when it is done.
                processor.consume(keyMapper);
                keyMapper.start(attrs);
            } else {
                // Any other top-level tag fails the parse.
                failNoSubtag(xml);
            }
            break;
        // In this state and several others below, a child tag other than the expected one is not
        // handled, and the state stays unchanged.
        case TURNOUT_ITEM:
            if ("turnout".equals(xml)) {
                state = ParseState.TURNOUT;
                String turnoutName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(turnoutName);
                if (controller instanceof TrackElement) {
                    ((TurnoutItemBase<?>) currentItem).setTurnoutRef((TrackElement) controller);
                } else {
                    reportMissing(xml, turnoutName);
                }
            }
            break;
        case SIGNAL_ITEM:
            if ("signal".equals(xml)) {
                state = ParseState.SIGNAL;
                String signalName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(signalName);
                // Only Signal3 components are accepted; a Signal3 attached to an item that is
                // neither stateful nor a combi signal is dropped without error.
                if (controller instanceof Signal3) {
                    Signal3 signal = (Signal3) controller;
                    if (currentItem instanceof StatefulItem) {
                        ((StatefulItem) currentItem).setState(signal);
                    } else if (currentItem instanceof CombiSignalItem) {
                        CombiSignalItem combiItem = (CombiSignalItem) currentItem;
                        // For combi signals the order of signal children matters: while getHome()
                        // returns null the signal becomes the home reference, and after that it
                        // becomes the warning reference.
                        if (combiItem.getHome() == null) {
                            combiItem.setHomeRef(signal);
                        } else {
                            combiItem.setWarningRef(signal);
                        }
                    }
                } else {
                    reportMissing(xml, signalName);
                }
            }
            break;
        case RELAY_ITEM:
            if ("relay".equals(xml)) {
                state = ParseState.RELAY;
                String relayName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(relayName);
                // Relay items take a TaskHolder as their state source.
                if (controller instanceof TaskHolder) {
                    ((RelayItem) currentItem).setState((TaskHolder) controller);
                } else {
                    reportMissing(xml, relayName);
                }
            }
            break;
        case DECOUPLER_ITEM:
            if ("decoupler".equals(xml)) {
                state = ParseState.DECOUPLER;
                String decouplerName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(decouplerName);
                // Decouplers accept any LayoutItem component.
                if (controller instanceof LayoutItem) {
                    ((DecouplerItem) currentItem).setDecouplerRef((LayoutItem) controller);
                } else {
                    reportMissing(xml, decouplerName);
                }
            }
            break;
        case LIGHT_ITEM:
            if ("light".equals(xml)) {
                state = ParseState.LIGHT;
                String lightName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(lightName);
                // Light items are bound to a Signal2 component as their state source.
                if (controller instanceof Signal2) {
                    ((LightItem) currentItem).setState((Signal2) controller);
                } else {
                    reportMissing(xml, lightName);
                }
            }
            break;
        case SOUND_ITEM:
            if ("sound".equals(xml)) {
                state = ParseState.SOUND;
                String soundName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(soundName);
                if (controller instanceof Trajectory) {
                    ((SoundItem) currentItem).setSoundRef((Trajectory) controller);
                } else {
                    reportMissing(xml, soundName);
                }
            }
            break;
        case CROSSING_ITEM:
            if ("crossing".equals(xml)) {
                state = ParseState.CROSSING;
                String crossingName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(crossingName);
                // Crossing items take a Measurable component.
                if (controller instanceof Measurable) {
                    ((CrossingItem) currentItem).setCrossingRef((Measurable) controller);
                } else {
                    reportMissing(xml, crossingName);
                }
            }
            break;
        case TURNTABLE_ITEM:
            if ("turntable".equals(xml)) {
                state = ParseState.TURNTABLE;
                String turntableName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(turntableName);
                if (controller instanceof Turntable) {
                    ((TurntableItem) currentItem).setTurntableRef((Turntable) controller);
                } else {
                    reportMissing(xml, turntableName);
                }
            } else if ("feedback".equals(xml)) {
                state = ParseState.TURNTABLE_FEEDBACK;
                String rollingName = AttributeParser.getString(xml, attrs, "name");
                RollingStock rolling = lookupRollingStock(rollingName);
                if (rolling != null) {
                    ((TurntableItem) currentItem).setFeedbackRef(rolling);
                } else {
                    reportMissing(xml, rollingName);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case TRANSFER_TABLE_ITEM:
            if ("transfer-table".equals(xml)) {
                state = ParseState.TRANSFER_TABLE;
                String transferTableName = AttributeParser.getString(xml, attrs, "name");
                Controller controller = lookupComponent(transferTableName);
                if (controller instanceof AccessoryController) {
                    ((TransferTableItem) currentItem).setTransferRef((AccessoryController) controller);
                } else {
                    reportMissing(xml, transferTableName);
                }
            } else if ("feedback".equals(xml)) {
                state = ParseState.TRANSFER_TABLE_FEEDBACK;
                String transferTableName = AttributeParser.getString(xml, attrs, "name");
                // Like the turntable, a transfer table gets its feedback from a rolling stock
                // lookup.
                RollingStock rolling = lookupRollingStock(transferTableName);
                if (rolling != null) {
                    ((TransferTableItem) currentItem).setFeedbackRef(rolling);
                } else {
                    reportMissing(xml, transferTableName);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case FEEDBACK_ITEM:
            if ("feedback".equals(xml)) {
                state = ParseState.FEEDBACK;
                String rollingName = AttributeParser.getString(xml, attrs, "name");
                RollingStock rolling = lookupRollingStock(rollingName);
                if (rolling != null) {
                    ((ChangeListener) currentItem).onEvent(rolling);
                } else {
                    reportMissing(xml, rollingName);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case TRACK_ROUTE_ITEM:
            if ("track".equals(xml)) {
                state = ParseState.TRACK_ROUTE;
                String sectionId = AttributeParser.getString(xml, attrs, "name");
                // Track section items bind to a Block3 found by the name attribute.
                Block3 section = lookupBlock3(sectionId);
                if (section != null) {
                    ((TrackSectionItem) currentItem).setSection(section);
                } else {
                    reportMissing(xml, sectionId);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case BOOSTER_ITEM:
            if ("booster".equals(xml)) {
                state = ParseState.BOOSTER;
                String boosterName = AttributeParser.getString(xml, attrs, "name");
                // Booster items resolve their name with lookupBlock2.
                Block2 booster = lookupBlock2(boosterName);
                if (booster != null) {
                    ((BoosterItem) currentItem).setBoosterRef(booster);
                } else {
                    reportMissing(xml, boosterName);
                }
            }
            break;
        case ACTION_ITEM:
            if ("action".equals(xml)) {
                state = ParseState.ACTION;
                String actionName = AttributeParser.getString(xml, attrs, "name");
                // Action items take a Route from lookupRoute.
                Route action = lookupRoute(actionName);
                if (action != null) {
                    ((ActionItem) currentItem).setAction(action);
                } else {
                    reportMissing(xml, actionName);
                }
            }
            break;
        case STATION_ITEM:
            if ("station".equals(xml)) {
                state = ParseState.STATION;
                String trainName = AttributeParser.getString(xml, attrs, "name");
                // Station items are bound to a Train found by name.
                Train train = lookupTrain(trainName);
                if (train != null) {
                    ((StationItem) currentItem).setStationRef(train);
                } else {
                    reportMissing(xml, trainName);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case INTERSECTION_ITEM:
            if ("intersection".equals(xml)) {
                state = ParseState.INTERSECTION;
                String intersectionName = AttributeParser.getString(xml, attrs, "name");
                // Intersection items take a ControlState.
                ControlState intersection = lookupControlState(intersectionName);
                if (intersection != null) {
                    ((IntersectionItem) currentItem).setIntersection(intersection);
                } else {
                    reportMissing(xml, intersectionName);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case TEXT_ITEM:
            if ("text".equals(xml)) {
                state = ParseState.TEXT;
                // Each text child checks the item type before casting; for a non-text item the
                // attributes are ignored but the state still changes.
                if (currentItem instanceof TextItem) {
                    // Without a direction attribute the text runs horizontally.
                    TextDirection dir = AttributeParser.getEnumOrDefault(xml, attrs, "direction", TextDirection.HORIZONTAL);
                    ((TextItem) currentItem).setDirection(dir);
                }
            } else if ("color".equals(xml)) {
                state = ParseState.COLOR;
                if (currentItem instanceof TextItem) {
                    ((TextItem) currentItem).setColor(StyleXml.readColor(xml, attrs));
                }
            } else if ("font".equals(xml)) {
                state = ParseState.FONT;
                if (currentItem instanceof TextItem) {
                    ((TextItem) currentItem).setFont(StyleXml.readFont(xml, attrs));
                }
            } else if ("align".equals(xml)) {
                state = ParseState.ALIGN;
                if (currentItem instanceof TextItem) {
                    // Missing alignment attributes center the text on that axis.
                    Alignment horizontal = AttributeParser.getEnumOrDefault(xml, attrs, "horizontal", Alignment.CENTER);
                    Alignment vertical = AttributeParser.getEnumOrDefault(xml, attrs, "vertical", Alignment.CENTER);
                    ((TextItem) currentItem).setAlignment(horizontal, vertical);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        case IMAGE_ITEM:
            if ("image".equals(xml)) {
                state = ParseState.IMAGE;
                if (currentItem instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem) currentItem;
                    String imgFile = AttributeParser.getStringOrDefault(xml, attrs, "file", "");
                    // Images keep their aspect ratio unless the attribute is false.
                    boolean keppAspectRatio = AttributeParser.getBoolOrDefault(xml, attrs, "keep-aspect-ratio", true);
                    // The file attribute is resolved as an image path through the base class.
                    imageItem.setImage(resolvePath(FileType.IMAGE, imgFile));
                    imageItem.setKeepAspectRatio(keppAspectRatio);
                }
            } else {
                failNoSubtag(xml);
            }
            break;
        default:
            failNoSubtag(xml);
        }
    }

    @Override
    public void endElement(String xml, CharSequence value) {
        switch (state) {
        case NONE:
            // At top level, closing a group tag drops the target, closing a section tag drops the
            // kind, and any other end tag, such as the root's own, goes to endTag.
            if ("block".equals(xml) || "lane".equals(xml) || "turnout".equals(xml))
                currentTarget = null;
            else if ("track".equals(xml) || "road".equals(xml) || "other".equals(xml))
                layoutKind = null;
            else
                endTag(xml);
            break;
        // A grid tag only moves the cursor; its end returns to top level.
        case GRID: state = ParseState.NONE; break;
        case FEEDBACK: state = ParseState.FEEDBACK_ITEM; break;
        case TURNOUT: state = ParseState.TURNOUT_ITEM; break;
        case SIGNAL: state = ParseState.SIGNAL_ITEM; break;
        case DECOUPLER: state = ParseState.DECOUPLER_ITEM; break;
        case RELAY: state = ParseState.RELAY_ITEM; break;
        case CROSSING: state = ParseState.CROSSING_ITEM; break;
        case LIGHT: state = ParseState.LIGHT_ITEM; break;
        case SOUND: state = ParseState.SOUND_ITEM; break;
        case ACTION: state = ParseState.ACTION_ITEM; break;
        case TURNTABLE:
        // Both turntable children return to the same item state, so they may appear in any order.
        case TURNTABLE_FEEDBACK: state = ParseState.TURNTABLE_ITEM; break;
        case TRANSFER_TABLE:
        case TRANSFER_TABLE_FEEDBACK: state = ParseState.TRANSFER_TABLE_ITEM; break;
        case TRACK_ROUTE: state = ParseState.TRACK_ROUTE_ITEM; break;
        case BOOSTER: state = ParseState.BOOSTER_ITEM; break;
        case STATION: state = ParseState.STATION_ITEM; break;
        case INTERSECTION: state = ParseState.INTERSECTION_ITEM; break;
        case TEXT:
            // The text content is only available at the end tag, so the text is set here and not
            // in startChild.
            if (currentItem instanceof TextItem) ((TextItem) currentItem).setText(AttributeParser.toText(xml, value));
            state = ParseState.TEXT_ITEM;
            break;
        case FONT:
        case ALIGN:
        // Style children hold no content and just return to the text item.
        case COLOR: state = ParseState.TEXT_ITEM; break;
        case IMAGE: state = ParseState.IMAGE_ITEM;
            break;
        // Ends an item. This covers ITEM and every item state, so clearing currentItem also ends
        // the item's scope for reference children.
        default:
            // end of an item: back to the grid level
            currentItem = null;
            state = ParseState.NONE;
            break;
        }
    }

    //--- processing modes -----------------------------------------------------------

    private ItemKind layoutKind;

    /**
     * Group that surrounds the current items: BlockGroup, LaneGroup or TurnoutGroup, or null
     * outside any group. Items read it only when they are created.
     */
    private MapElement currentTarget;

    /** Collects the states given as {@code state}, {@code state2}, {@code state3}, ...
     *  up to the first missing or invalid one. */
    private ImmutableSet<TurnoutState> parseStates(String xml, Attributes attrs) {
        ImmutableSet<TurnoutState> result = ImmutableSet.empty();
        int ctr = 1;
        // Example: state="A" state2="B" without state3 gives {A, B}. If state2 is missing, a
        // state3 is never read, because the loop stops at the first default NONE value that
        // isValid rejects.
        TurnoutState state = AttributeParser.getEnumOrDefault(xml, attrs, "state", TurnoutState.NONE);
        while (state.isValid()) {
            result = result.plus(state);
            ctr++;
            state = AttributeParser.getEnumOrDefault(xml, attrs, "state"+ctr, TurnoutState.NONE);
        }
        return result;
    }

    /**
     * Returns null when no road prefix matches, and parseItem then rejects the tag. Kinds that
     * accept reference children also switch state here, so the later child tags are routed to this
     * item.
     */
    private MapItem createRoadItem(String xml, Attributes attrs, int layer, Direction dir) throws SAXException {
        if (xml.startsWith("straight")) {
            return new StraightRoadItem(gridX, gridY, layer, dir, currentRoadTarget());

        } else if (xml.startsWith("curve")) {
            // The start side defaults to the direction the cursor last moved in, not to the item's
            // own direction, so a curve continues from the previous cell.
            Direction start = Direction.parse(attrs.getValue("start"), direction);
            return new CurveItem(gridX, gridY, layer, start, dir, currentRoadTarget());

        } else if (xml.startsWith("link")) {
            return new LinkRoadItem(gridX, gridY, layer, dir, currentRoadTarget());

        } else if (xml.startsWith("direction")) {
            return new DirectionItem(gridX, gridY, layer, dir, currentRoadTarget());

        } else if (xml.startsWith("speed")) {
            return new SpeedItem(gridX, gridY, layer, dir, currentRoadTarget());

        } else if (xml.startsWith("feedback")) {
            state = ParseState.FEEDBACK_ITEM;
            TextDirection text = AttributeParser.getEnumOrDefault(xml, attrs, "text", TextDirection.HORIZONTAL);
            return new FeedbackRoadItem(gridX, gridY, layer, dir, currentRoadTarget(), text);

        } else if (xml.startsWith("turnout")) {
            state = ParseState.TURNOUT_ITEM;
            // The type comes from the type attribute's code. step defaults to 1.
            TurnoutType type = TurnoutType.fromCode(attrs.getValue("type"));
            int step = AttributeParser.getIntOrDefault(xml, attrs, "step", 1);
            RoadTurnoutItem item = new RoadTurnoutItem(gridX, gridY, layer, dir, currentRoadTarget(), type, step);
            // Inside a turnout group the new turnout takes the group's turnout at once.
            attachTarget(item);
            return item;

        } else if (xml.startsWith("signal")) {
            state = ParseState.SIGNAL_ITEM;
            Signal type = parseSignalType(xml, attrs);
            return new SignalRoadItem(gridX, gridY, layer, dir, currentRoadTarget(), type);

        } else if (xml.startsWith("lane")) {
            TextDirection text = AttributeParser.getEnumOrDefault(xml, attrs, "text", TextDirection.HORIZONTAL);
            return new LaneItem(gridX, gridY, layer, dir, currentRoadTarget(), text);
        }
        return null;
    }

    /**
     * Prefixes are tested in order and the first match wins. Single-cell kinds return before
     * gridWidth and gridHeight are read, and those two attributes only size turntables and
     * transfer tables; anything else returns null.
     */
    private MapItem createTrackItem(String xml, Attributes attrs, int layer, Direction dir) throws SAXException {
        if (xml.startsWith("straight")) {
            return new StraightTrackItem(gridX, gridY, layer, dir, currentTrackTarget());

        } else if (xml.startsWith("curve")) {
            Direction start = Direction.parse(attrs.getValue("start"), direction);
            return new PlaceableCurveItem(gridX, gridY, layer, start, dir, currentTrackTarget());

        } else if (xml.startsWith("buffer")) {
            return new BufferItem(gridX, gridY, layer, dir, currentTrackTarget());

        } else if (xml.startsWith("link")) {
            return new LinkTrackItem(gridX, gridY, layer, dir, currentTrackTarget());

        } else if (xml.startsWith("direction")) {
            return new DirectionItemLegacy(gridX, gridY, layer, dir, currentTrackTarget());

        } else if (xml.startsWith("route")) {
            return new RouteItem(gridX, gridY, layer, dir, currentTrackTarget());

        } else if (xml.startsWith("feedback")) {
            state = ParseState.FEEDBACK_ITEM;
            TextDirection text = AttributeParser.getEnumOrDefault(xml, attrs, "text", TextDirection.HORIZONTAL);
            return new FeedbackTrackItem(gridX, gridY, layer, dir, currentTrackTarget(), text);

        } else if (xml.startsWith("turnout")) {
            state = ParseState.TURNOUT_ITEM;
            TurnoutType type = TurnoutType.fromCode(attrs.getValue("type"));
            int step = AttributeParser.getIntOrDefault(xml, attrs, "step", 1);
            TrackTurnoutItem item = new TrackTurnoutItem(gridX, gridY, layer, dir, currentTrackTarget(), type, step);
            attachTarget(item);
            return item;

        } else if (xml.startsWith("signal")) {
            state = ParseState.SIGNAL_ITEM;
            Signal type = parseSignalType(xml, attrs);
            return new SignalTrackItem(gridX, gridY, layer, dir, currentTrackTarget(), type);
            
        } else if (xml.startsWith("combi") && xml.indexOf("signal") > 0) {
            state = ParseState.SIGNAL_ITEM;
            Signal home = parseSignalAttribute(xml, attrs, "home-type", Signal.DE_HP0_1_2);
            Signal warning = parseSignalAttribute(xml, attrs, "warning-type", Signal.DE_VR0_1_2);
            return new CombiSignalItem(gridX, gridY, layer, dir, currentTrackTarget(), home, warning);

        } else if (xml.startsWith("decoupler")) {
            state = ParseState.DECOUPLER_ITEM;
            return new DecouplerItem(gridX, gridY, layer, dir, currentTrackTarget());


        } else if (xml.startsWith("track")) {
            state = ParseState.TRACK_ROUTE_ITEM;
            return new TrackSectionItem(gridX, gridY, layer, dir, currentTrackTarget());

        } else if (xml.startsWith("block")) {
            TextDirection text = AttributeParser.getEnumOrDefault(xml, attrs, "text", TextDirection.HORIZONTAL);
            return new BlockItem(gridX, gridY, layer, dir, currentTrackTarget(), text);
        }

        // Width and height in cells default to 1 for the multi-cell kinds below.
        int sizeX = AttributeParser.getIntOrDefault(xml, attrs, "gridWidth", 1);
        int sizeY = AttributeParser.getIntOrDefault(xml, attrs, "gridHeight", 1);

        if (xml.startsWith("turntable")) {
            state = ParseState.TURNTABLE_ITEM;
            int offset = AttributeParser.getIntOrDefault(xml, attrs, "offset", 0);
            TextDirection text = AttributeParser.getEnumOrDefault(xml, attrs, "text", TextDirection.HORIZONTAL);
            // Turntables take no direction, and their offset defaults to 0.
            return new TurntableItem(gridX, gridY, sizeX, sizeY, currentTrackTarget(), text, offset);

        } else if (xml.startsWith("transfer-table")) {
            state = ParseState.TRANSFER_TABLE_ITEM;
            TextDirection text = AttributeParser.getEnumOrDefault(xml, attrs, "text", TextDirection.HORIZONTAL);
            return new TransferTableItem(gridX, gridY, sizeX, sizeY, currentTrackTarget(), dir, text);
        }
        return null;
    }

    /**
     * Other items get neither a layer nor a group target. Relay, light, sound and action items are
     * one cell; the rest use gridWidth and gridHeight, which default to 1. Returns null when no
     * prefix matches.
     */
    private MapItem createOtherItem(String xml, Attributes attrs, Direction dir) {
        if (xml.startsWith("relay")) {
            RelayType relay = AttributeParser.getEnumOrDefault(xml, attrs, "type", RelayType.NONE);
            state = ParseState.RELAY_ITEM;
            return new RelayItem(gridX, gridY, relay);
            
        } else if (xml.startsWith("light")) {
            LightType light = AttributeParser.getEnumOrDefault(xml, attrs, "type", LightType.NONE);
            state = ParseState.LIGHT_ITEM;
            return new LightItem(gridX, gridY, light);
            
        } else if (xml.startsWith("sound")) {
            SoundType sound = AttributeParser.getEnumOrDefault(xml, attrs, "type", SoundType.NONE);
            state = ParseState.SOUND_ITEM;
            return new SoundItem(gridX, gridY, sound);
            
        } else if (xml.startsWith("action-item")) {
            state = ParseState.ACTION_ITEM;
            return new ActionItem(gridX, gridY);
        }

        int sizeX = AttributeParser.getIntOrDefault(xml, attrs, "gridWidth", 1);
        int sizeY = AttributeParser.getIntOrDefault(xml, attrs, "gridHeight", 1);

        if (xml.startsWith("booster")) {
            state = ParseState.BOOSTER_ITEM;
            return new BoosterItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("crossing-item")) {
            CrossingType crossing = AttributeParser.getEnumOrDefault(xml, attrs, "type", CrossingType.NONE);
            state = ParseState.CROSSING_ITEM;
            return new CrossingItem(gridX, gridY, sizeX, sizeY, dir, crossing);
            
        } else if (xml.startsWith("station-item")) {
            state = ParseState.STATION_ITEM;
            return new StationItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("intersection-item")) {
            state = ParseState.INTERSECTION_ITEM;
            return new IntersectionItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("clock-item")) {
            state = ParseState.CLOCK_ITEM;
            return new ClockItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("text")) {
            // Text items accept text, color, font and align children.
            state = ParseState.TEXT_ITEM;
            return new TextItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("platform-item")) {
            state = ParseState.PLATFORM_ITEM;
            return new PlatformItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("building-item")) {
            state = ParseState.BUILDING_ITEM;
            return new BuildingItem(gridX, gridY, sizeX, sizeY);

        } else if (xml.startsWith("image-item")) {
            state = ParseState.IMAGE_ITEM;
            return new ImageItem(gridX, gridY, sizeX, sizeY, dir);
        }
        return null;
    }

    /**
     * SneakyThrows lets the SAXException from the factories and from the unexpected-subtag error
     * pass through a method that declares none.
     */
    @SneakyThrows
    private void parseItem(String xml, Attributes attrs) {
        // ITEM is the fallback state; factories for kinds with reference children overwrite it,
        // and the others end through the default branch of endElement.
        state = ParseState.ITEM;
        // A missing direction attribute means NORTH.
        Direction dir = Direction.parse(attrs.getValue("direction"), Direction.NORTH);
        int layer = AttributeParser.getIntOrDefault(xml, attrs, "layer", 0);

        MapItem item = null;
        // Outside any section, track kinds are tried first and then other kinds, so road items can
        // only be created inside a road section.
        if (layoutKind == null) {
            item = createTrackItem(xml, attrs, layer, dir);
            if (item == null)
                item = createOtherItem(xml, attrs, dir);
        } else {
            switch (layoutKind) {
            case TRACK: item = createTrackItem(xml, attrs, layer, dir); break;
            case ROAD: item = createRoadItem(xml, attrs, layer, dir); break;
            case OTHER: item = createOtherItem(xml, attrs, dir); break;
            default:
            }
        }
        // A tag that ends in "item" but matches no factory fails the parse here.
        if (item == null)
            throw XmlErrors.unexpectedSubtag(getTagName(), xml);

        // size defaults to one cell, and follow defaults to the item's direction, so by default
        // the cursor moves on in a straight line.
        int size = AttributeParser.getIntOrDefault(xml, attrs, "size", 1);
        Direction follow = Direction.parse(attrs.getValue("follow"), dir);
        addItem(item, size, follow);
    }

    /**
     * Road items can only join a lane-type group; any other target, or none, gives null.
     */
    private LaneElement currentRoadTarget() {
        MapElement target = currentTarget;
        return target instanceof LaneElement ? (LaneElement) target : null;
    }

    /**
     * Track items only take a Placeable target; any other target gives null.
     */
    private Placeable currentTrackTarget() {
        MapElement target = currentTarget;
        return target instanceof Placeable ? (Placeable) target : null;
    }

    /**
     * Only a TurnoutGroup with a resolved turnout sets a reference. A group with an empty name
     * leaves the item unbound.
     */
    private void attachTarget(TurnoutItemBase<?> item) {
        MapElement tgt = currentTarget;
        if (tgt instanceof TurnoutGroup) {
            TrackElement turnout = ((TurnoutGroup) tgt).getTurnout();
            if (turnout != null)
                item.setTurnoutRef(turnout);
        }
    }

    /** Places {@code item} at the grid cursor; for a {@code size} of
     *  more than one cell, straight cells are added along the item's
     *  direction. The cursor then moves on towards {@code follow}. */
    private void addItem(MapItem item, int size, Direction follow) {
        // Only routed track items and directed road items are stretched; every other item ignores
        // size.
        items.add(item);
        // Example: an EAST routed item at (3,5) with size 3 and follow EAST stays at (3,5),
        // fillers go to (4,5) and (5,5), and the cursor ends at (6,5).
        if (size > 1) {
            int layer = item.getLayer();
            if (item instanceof RoutedItem) {
                RoutedItem routed = (RoutedItem) item;
                Direction dir = routed.getDirection();
                Placeable link = routed.getElement();
                for (int i = 1; i < size; i++) {
                    moveCursor(dir);
                    // Filler cells copy the layer and group element of the first cell so the run
                    // behaves as one piece.
                    items.add(new StraightTrackItem(gridX, gridY, layer, dir, link));
                }
            } else if (item instanceof RoadDirectedItem) {
                RoadDirectedItem directed = (RoadDirectedItem) item;
                Direction dir = directed.getDirection();
                LaneElement link = directed.getElement();
                for (int i = 1; i < size; i++) {
                    moveCursor(dir);
                    items.add(new StraightRoadItem(gridX, gridY, layer, dir, link));
                }
            }
        }
        // currentItem is the first cell, not a filler, so reference child tags bind to the real
        // item.
        currentItem = item;
        direction = follow;
        // The cursor always moves one step toward follow after the run, which sets the cell for
        // the next item.
        moveCursor(follow);
    }

    private void moveCursor(Direction dir) {
        // Diagonal directions change both coordinates by one, and any other direction leaves the
        // cursor where it is.
        switch (dir) {
        case NORTH: gridY--; break;
        case NORTH_EAST: gridX++; gridY--; break;
        case EAST: gridX++; break;
        case SOUTH_EAST: gridX++; gridY++; break;
        case SOUTH: gridY++; break;
        case SOUTH_WEST: gridX--; gridY++; break;
        case WEST: gridX--; break;
        case NORTH_WEST: gridX--; gridY--; break;
        default:
        }
    }

    @SneakyThrows
    private void reportMissing(String xml, String name) {
        // The name is logged before the exception so the missing reference shows in the log as
        // well as in the error.
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning(xml + " '" + name + "' does not exist.");
        }
        // Throws in every case, so the first reference that does not resolve stops the whole
        // parse.
        throw XmlErrors.wrongAttributeValue(xml, "name", name);
    }

    //--- output ---------------------------------------------------------------------

    /** Creates the board for this parser.
     *
     * @return The board described by the root tag. */
    public Board createLayout() {
        // Uses the current fields and items, so it should be called after the root's end tag for a
        // complete board.
        return new Board(title, gridWidth, gridHeight, ImmutableList2.copyOf(items), keyMappings);
    }

}
