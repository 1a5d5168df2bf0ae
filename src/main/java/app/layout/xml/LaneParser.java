/*
 * Builds a car route: an ordered list of lane targets with sides, plus a marker, a selection
 * order, a set of allowed car types and a waiting chance. readLane is the entry point both for
 * this parser's own start and for ItemsParser. A "lane" tag is itself one lane, while a "lanes"
 * tag is a group whose selection comes from its attributes and whose "lane" children are added one
 * by one. An "options" child goes to the options handler and its result is taken in reset; a
 * "wait" child is read straight from its attributes.
 */
package app.layout.xml;

import lombok.SneakyThrows;
import app.railway.control.CarRoute;
import app.railway.control.CarType;
import app.railway.control.GroupSide;
import app.railway.control.TrackPosition2;
import app.railway.control.Target;
import app.railway.control.WaitingChance;
import app.flow.path.RouteMarker;
import app.flow.path.RouteOrder;
import app.util.DequeList;
import app.util.EnumBitSet;
import app.util.ImmutableList2;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneParser extends BaseXmlParser<CarRoute> {
    private String laneName;
    private RouteMarker marker;
    private RouteOrder selection;
    private EnumBitSet<CarType> options;
    private WaitingChance wait;
    private final DequeList<TrackPosition2> lanesItems = DequeList.empty();
    /**
     * NONE holds between children; LANE, WAIT and OPTIONS mark an open child, and its end tag
     * clears each of them.
     */
    private LaneParserState state = LaneParserState.NONE;
    private final OptionsHandler<CarType> optionsParser;

    enum LaneParserState {
        NONE,
        LANE,
        WAIT,
        OPTIONS
    }

    public LaneParser(LayoutSource owner) {
        super(owner);
        this.optionsParser = new LaneRefResolver(this, owner, CarType.class);
    }

    @Override
    public String getName() {
        return "lane";
    }

    @Override
    public CarRoute getValue() {
        return buildLanes();
    }

    @Override
    public String getTagName() {
        return this.laneName;
    }

    @Override
    public void clear() {
        this.laneName = getName();
        this.lanesItems.clear();
        this.marker = RouteMarker.NONE;
        this.selection = RouteOrder.ORDER;
        this.options = CarRoute.ROUTE_TYPE;
        this.wait = WaitingChance.NEVER;
    }

    @Override
    public void start(Attributes attr) {
        readLane(getName(), attr);
    }

    @Override
    public void reset(ElementHandler<?> sub) {
        // Leaving OPTIONS through any sub handler returns to NONE, but only the options handler's
        // result replaces the car types.
        if (this.state == LaneParserState.OPTIONS) {
            if (sub == this.optionsParser) {
                this.options = this.optionsParser.build();
            }
            this.state = LaneParserState.NONE;
        }
        super.reset(sub);
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        switch (this.state) {
            case NONE:
                endTag(tag);
                return;
            default:
                this.state = LaneParserState.NONE;
                return;
        }
    }

    @Override
    public void startChild(String tag, Attributes attrs) throws SAXException {
        switch (this.state) {
            case NONE:
                // A child lane with an unknown name fails with wrongAttributeValue, whereas the
                // lane named by a "lane" element itself fails in readLane with unknownReference.
                if ("lane".equals(tag)) {
                    this.state = LaneParserState.LANE;
                    String label = AttributeParser.getString(tag, attrs, "name");
                    Target trackSignal = getContext().getCrossings().getByName(label);
                    if (trackSignal == null) {
                        throw XmlErrors.wrongAttributeValue(tag, "name", label);
                    }
                    GroupSide side = resolveSide(trackSignal, tag, attrs);
                    this.lanesItems.add(TrackPosition2.of(trackSignal, side));
                    return;
                } else if ("options".equals(tag)) {
                    this.state = LaneParserState.OPTIONS;
                    pushChild(this.optionsParser, attrs);
                    return;
                } else if ("wait".equals(tag)) {
                    this.state = LaneParserState.WAIT;
                    this.wait = parseRandomChance(tag, attrs);
                    return;
                } else {
                    failNoSubtag(tag);
                    return;
                }
            default:
                failNoSubtag(tag);
                return;
        }
    }

    // One-way lanes are always entered on the next side; otherwise an unset side means both.
    private GroupSide resolveSide(Target signal, String tag, Attributes attributes) {
        // Example: a target with an empty signal group gets NEXT even when a side attribute is
        // given; with a non-empty group, an absent side yields the NONE default, which then goes
        // through the isSet check.
        if (signal.getSignalGroup().isEmpty()) {
            return GroupSide.NEXT;
        }
        GroupSide side = AttributeParser.getEnumOrDefault(tag, attributes, "side", GroupSide.NONE);
        if (!side.isSet()) {
            return GroupSide.BOTH;
        }
        return side;
    }

    public CarRoute buildLanes() {
        return CarRoute.of(ImmutableList2.copyOf(this.lanesItems), this.marker, this.selection, this.options, this.wait);
    }

    @SneakyThrows
    public void readLane(String tagName, Attributes attrs) {
        clear();
        // Recording the tag makes getTagName, and so the closing tag matched, follow the element
        // actually started.
        this.laneName = tagName;
        if ("lane".equals(tagName)) {
            String label = AttributeParser.getString(tagName, attrs, "name");
            Target trackSignal = getContext().getCrossings().getByName(label);
            if (trackSignal == null) {
                throw XmlErrors.unknownReference(tagName, label);
            }
            GroupSide side = resolveSide(trackSignal, tagName, attrs);
            this.lanesItems.add(TrackPosition2.of(trackSignal, side));
        } else if ("lanes".equals(tagName)) {
            // Only a group reads "selection"; a single lane keeps ORDER from clear.
            this.selection = AttributeParser.getEnumOrDefault(tagName, attrs, "selection", this.selection);
        } else {
            // By this point getTagName already returns tagName, since laneName was set above.
            throw XmlErrors.unexpectedSubtag(getTagName(), tagName);
        }
        // Both forms read "marker", defaulting to NONE from clear.
        this.marker = AttributeParser.getEnumOrDefault(tagName, attrs, "marker", this.marker);
        // The state is reset last, after every attribute read has succeeded.
        this.state = LaneParserState.NONE;
    }
}
