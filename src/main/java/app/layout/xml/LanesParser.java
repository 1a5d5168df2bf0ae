/*
 * Builds the lane list from a lanes element, one Target per lane child, looked up or created by
 * name in a shared registry. Each lane's attributes set its basic fields. Text children
 * (description, comment, id, length) set a state whose end tag stores the text on the current
 * lane. Options, feedbacks, prev and next are passed to child parsers, and reset copies their
 * results onto the lane when they finish. A closing child returns to LANE, a closing lane returns
 * to NONE, and getLanes reads the result from the registry.
 */
package app.layout.xml;

import app.railway.control.ControlType;
import app.railway.control.GroupSide;
import app.railway.control.LaneDirection;
import app.railway.control.SegmentType;
import app.railway.control.LaneType;
import app.railway.control.LayoutBlockManager;
import app.railway.control.Target;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for lanes from xml file
 */
public final class LanesParser
        extends BaseXmlParser<List<Target>> {

    /**
     * Lane registry by name, also handed to neighbourLink, so the side parser works with the same
     * registry that this parser fills.
     */
    private final ItemRegistry<Target> laneStore;
    private final OptionsHandler<LaneType> optionsFactory;
    private final FeedbacksParser feedbackFactory;
    private final SideParser neighbourLink;

    /**
     * Lane being filled in. It is set when a lane element opens and nulled when it closes.
     */
    private Target currentLane;
    /**
     * Unit read from the current length element's attributes, applied when its text ends.
     */
    private LengthUnit currentLength;

    enum LayoutState {
        NONE,
        LANE,
        DESCRIPTION,
        ID,
        OPTIONS,
        INTERFACE,
        LENGTH,
        WAIT,
        FEEDBACKS,
        SPEED,
        PREVIOUS,
        NEXT,
        COMMENT
    }

    private LayoutState state = LayoutState.NONE;

    public LanesParser(LayoutSource registry) {
        super(registry);
        LayoutBlockManager manager = getContext().getCrossings();
        laneStore = new LaneLookup(this, manager);
        optionsFactory = new FeatureLookup(this, registry, LaneType.class);
        feedbackFactory = new FeedbacksParser(registry);
        neighbourLink = new SideParser(registry, laneStore);
    }

    private void resetState() {
        currentLane = null;
        currentLength = LengthUnit.DEFAULT;
    }

    /**
     * reset after element end
     *
     * @param handler finished child handler
     */
    @Override
    public void reset(ElementHandler<?> handler) {
        // Runs when a pushed child handler finishes. OPTIONS returns to LANE whichever handler
        // finished, but stores the options only when that handler is optionsFactory. The other
        // cases move back to LANE only when their own handler finished; any other handler leaves
        // the state unchanged.
        switch (state) {
            case OPTIONS: {
                EnumFlagsParser options = optionsFactory;
                if (handler == options) {
                    currentLane.setOptions(options.build());
                }
                state = LayoutState.LANE;
                break;
            }
            case FEEDBACKS: {
                FeedbacksParser feedbacks = feedbackFactory;
                if (handler == feedbacks) {
                    currentLane.setPath(feedbacks.buildFeedbacks());
                    state = LayoutState.LANE;
                }
                break;
            }
            case PREVIOUS: {
                SideParser side = neighbourLink;
                if (handler == side) {
                    // The prev side's value goes to clearRoute and the next side's to setRoute,
                    // both on the current lane.
                    currentLane.clearRoute(side.getValue());
                    state = LayoutState.LANE;
                }
                break;
            }
            case NEXT: {
                SideParser side = neighbourLink;
                if (handler == side) {
                    currentLane.setRoute(side.getValue());
                    state = LayoutState.LANE;
                }
                break;
            }
        }
        super.reset(handler);
    }

    @Override
    public void endElement(String tagName, CharSequence text)
            throws SAXException {
        // The default target is LANE, so closing any element nested in a lane returns there,
        // including interface, wait and speed, which have no text handling.
        LayoutState newState = LayoutState.LANE;

        switch (state) {
            case NONE:
                endTag(tagName);
                return;
            // Closing the lane itself drops the current lane and unit and returns to NONE, ready
            // for the next lane.
            case LANE:
                resetState();
                newState = LayoutState.NONE;
                break;
            case COMMENT:
                currentLane.setComment(AttributeParser.asText(tagName, text));
                break;
            case DESCRIPTION:
                // the description text is the lane's description, not its name
                currentLane.setDescription(AttributeParser.toText(tagName, text));
                break;
            case ID:
                currentLane.setId(AttributeParser.toId(tagName, text));
                break;
            case LENGTH:
                currentLane.setLength(parseFloat(tagName, text, currentLength));
                // Restores the default unit once the length has been stored.
                currentLength = LengthUnit.DEFAULT;
                break;
        }
        state = newState;
    }

    private static final String LANE_TAG = "lane";
    private static final String NAME_ATTR = "name";
    private static final String TYPE_ATTR = "type";
    private static final String DELAY_TAG = "wait";

    /**
     * Start child tag
     *
     * @param tagName    tag name
     * @param attributes tags attributes
     */
    @Override
    public void startChild(final String tagName, Attributes attributes) {
        switch (state) {
            case NONE:
                if (LANE_TAG.equals(tagName)) {
                    state = LayoutState.LANE;
                    String name = AttributeParser.getString(tagName, attributes,
                            NAME_ATTR);
                    SegmentType type = AttributeParser.getEnumOrDefault(tagName,
                            attributes, TYPE_ATTR, SegmentType.NONE);
                    boolean active = AttributeParser.getBoolOrDefault(tagName,
                            attributes, "active", true);
                    int distance = AttributeParser.getIntOrDefault(tagName,
                            attributes, "max", 0);
                    int delay = AttributeParser.getIntOrDefault(tagName,
                            attributes, "weight", 1);
                    LaneDirection direction = AttributeParser.getEnumOrDefault(tagName,
                            attributes, "direction", LaneDirection.SINGLE);
                    // getOrCreate reuses a lane already registered under this name, so a repeated
                    // lane element updates the same object, and that lane stays listed once. The
                    // attribute defaults are type NONE, active true, max 0, weight 1 and direction
                    // SINGLE. For example, <lane name="A"/> gives an active lane A with distance 0
                    // and delay 1.
                    currentLane = laneStore.getOrCreate(name);
                    currentLane.setOn(active);
                    currentLane.setType(type);
                    currentLane.setSignalGroup(direction);
                    currentLane.setDistance(distance);
                    currentLane.setDelay(delay);
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case LANE:
                switch (tagName) {
                    case "description":
                        state = LayoutState.DESCRIPTION;
                        break;
                    case "comment":
                        state = LayoutState.COMMENT;
                        break;
                    case "options":
                        state = LayoutState.OPTIONS;
                        // optionsFactory takes over the options element, and reset stores its
                        // result.
                        pushChild(optionsFactory, attributes);
                        break;
                    case "id":
                        state = LayoutState.ID;
                        break;
                    case "interface":
                        state = LayoutState.INTERFACE;
                        // The attributes go to parseSlotLookup with ControlType.VEHICLES and
                        // false, and the result becomes the lane's target.
                        currentLane.setTarget(parseSlotLookup(tagName,
                                attributes, ControlType.VEHICLES, false));
                        break;
                    case "length":
                        state = LayoutState.LENGTH;
                        // The unit is read at the start tag because the number only arrives with
                        // the end tag.
                        currentLength = parseDefaultUnit(tagName, attributes);
                        break;
                    case DELAY_TAG:
                        state = LayoutState.WAIT;
                        currentLane.setLamp(parseRandomChance(tagName, attributes));
                        break;
                    case "feedbacks":
                        state = LayoutState.FEEDBACKS;
                        pushChild(feedbackFactory, attributes);
                        break;
                    case "speed": {
                        state = LayoutState.SPEED;
                        float speed = AttributeParser.getFloatOrDefault(tagName,
                                attributes, "dynamic", 0.0f);
                        // Only a positive dynamic value is applied. The default 0 or a negative
                        // value leaves the lane speed as it was, while dynamic="0.5" sets it to
                        // 0.5.
                        if (speed > 0) {
                            currentLane.setSpeed(speed);
                        }
                        break;
                    }
                    case "next": {
                        state = LayoutState.NEXT;
                        // The side parser is registered with the processor and then started with
                        // its side, and reset picks up its value once it finishes.
                        processor.consume(neighbourLink);
                        neighbourLink.startSide(tagName, attributes, GroupSide.NEXT);
                        break;
                    }
                    case "prev": {
                        state = LayoutState.PREVIOUS;
                        processor.consume(neighbourLink);
                        neighbourLink.startSide(tagName, attributes, GroupSide.PREV);
                        break;
                    }
                    default:
                        failNoSubtag(tagName);
                        break;
                }
                break;
            default:
                failNoSubtag(tagName);
        }
    }

    @Override
    public void start(Attributes attributes) {
        super.start(attributes);
        // Each lanes element starts in NONE, expecting lane children.
        state = LayoutState.NONE;
    }

    @Override
    public List<Target> getValue() {
        return getLanes();
    }

    @Override
    public String getTagName() {
        return "lanes";
    }

    @Override
    public void clear() {
        // Clearing the store forgets both the name lookup and the listed lanes.
        laneStore.clear();
        resetState();
    }

    public List<Target> getLanes() {
        // ItemRegistry.getItems first appends, with a warning, any lanes held only in its name
        // cache (those created through getByName) to the end of the list, then returns the list.
        return laneStore.getItems();
    }
}
