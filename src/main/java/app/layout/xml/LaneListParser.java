/*
 * Reads a "lanes" element into a list of intersections, each pairing a crossing lane looked up by
 * name with the side it is used from. A "lane" child records its target and side when it starts
 * and adds the pair on its end tag. Nested children are rejected, and start clears the list so
 * each element begins empty.
 */
package app.layout.xml;

import app.railway.control.GroupSide;
import app.railway.control.Intersection;
import app.railway.control.IntersectionLanes;
import app.railway.control.LayoutBlockManager;
import app.railway.control.Target;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class LaneListParser extends BaseXmlParser<IntersectionLanes> {
    private Target lane;
    private GroupSide side;
    private LaneListState state = LaneListState.NONE;
    private final DequeList<Intersection> lanes = DequeList.empty();
    /**
     * The crossing lookup is taken from the model once, at construction.
     */
    private final LayoutBlockManager trackLookup;

    public LaneListParser(LayoutSource owner) {
        super(owner);
        this.trackLookup = owner.getModel().getCrossings();
    }

    @Override
    public IntersectionLanes getValue() {
        return buildLanes();
    }

    @Override
    public String getTagName() {
        return "lanes";
    }

    @Override
    public void clear() {
        this.lane = null;
        this.side = GroupSide.NONE;
        this.lanes.clear();
    }

    @Override
    public void start(Attributes attr) {
        clear();
        this.state = LaneListState.NONE;
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        switch (this.state) {
            case NONE:
                endTag(tag);
                return;
            case LANE:
                // The pair is added only at the end tag, from the values the start tag left in
                // lane and side.
                this.lanes.add(Intersection.of(this.lane, this.side));
                this.state = LaneListState.NONE;
                return;
            default:
                return;
        }
    }

    @Override
    public void startChild(String tag, Attributes attrs) throws SAXException {
        switch (this.state) {
            case NONE:
                if ("lane".equals(tag)) {
                    this.state = LaneListState.LANE;
                    String label = AttributeParser.getString(tag, attrs, "name");
                    Target trackSignal = this.trackLookup.getByName(label);
                    if (trackSignal == null) {
                        // An unknown name fails here, before lane or side are changed.
                        throw XmlErrors.unknownReference(tag, label);
                    }
                    this.lane = trackSignal;
                    // The side defaults to NEXT when the attribute is absent.
                    this.side = AttributeParser.getEnumOrDefault(tag, attrs, "side", GroupSide.NEXT);
                    return;
                }
                failNoSubtag(tag);
                return;
            default:
                failNoSubtag(tag);
                return;
        }
    }

    /**
     * Built from the list as it stands when called.
     */
    public IntersectionLanes buildLanes() {
        return IntersectionLanes.fromCollection(this.lanes);
    }

    enum LaneListState {
        NONE,
        LANE
    }
}
