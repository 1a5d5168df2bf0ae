/*
 * Reads a "blocks" element whose "block" children each name an existing block and register a lock
 * on it, in the registry taken from getTimetable(), for a train target built from the block's
 * state, side and position. Parsing is a small state machine. NONE holds between blocks and BLOCK
 * inside one. TRACK_ROUTE_ITEMS holds while an "items" child is delegated to the items loader, and
 * control comes back through reset or endElement. Every target is built with the segment given to
 * setContext, so it must be set before the element is read; clear drops it along with the current
 * block.
 */
package app.layout.xml;

import app.railway.control.Block;
import app.railway.control.BlockReservation;
import app.railway.control.ElementRegistry;
import app.railway.control.GroupSide;
import app.railway.control.RouteStatus;
import app.railway.control.Segment;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class BlockParser extends BaseXmlParser<BlockReservation> {
    /**
     * Block named by the open "block" element; null outside one.
     */
    private Block currentBlock;
    private Segment context;
    private BlockParserState state = BlockParserState.NONE;
    private final ItemsLoader itemsParser;
    private final ElementRegistry blockRegistry;

    public BlockParser(LayoutSource owner) {
        super(owner);
        // One items loader is reused for every "items" child, so each child's data lives in that
        // loader rather than here.
        this.itemsParser = new ItemsLoader(owner);
        this.blockRegistry = getContext().getTimetable();
    }

    enum BlockParserState {
        NONE,
        BLOCK,
        TRACK_ROUTE_ITEMS
    }

    @Override
    public BlockReservation getValue() {
        return null;
    }

    @Override
    public String getTagName() {
        return "blocks";
    }

    @Override
    public void clear() {
        this.currentBlock = null;
        this.context = null;
    }

    public void setContext(Segment traction) {
        this.context = traction;
    }

    @Override
    public void start(Attributes attr) {
        this.currentBlock = null;
        this.state = BlockParserState.NONE;
    }

    @Override
    public void reset(ElementHandler<?> sub) {
        // Only a return from the items loader while inside its child moves back to BLOCK; any
        // other sub handler leaves the state unchanged before the base reset runs.
        if (this.state == BlockParserState.TRACK_ROUTE_ITEMS && sub == this.itemsParser) {
            this.state = BlockParserState.BLOCK;
        }
        super.reset(sub);
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        // In NONE the closing tag belongs to the "blocks" element itself; in BLOCK it closes one
        // block, and in TRACK_ROUTE_ITEMS it closes the "items" child.
        if (this.state == BlockParserState.NONE) {
            endTag(tag);
        } else if (this.state == BlockParserState.BLOCK) {
            this.currentBlock = null;
            this.state = BlockParserState.NONE;
        } else if (this.state == BlockParserState.TRACK_ROUTE_ITEMS) {
            this.state = BlockParserState.BLOCK;
        }
    }

    @Override
    public void startChild(String tag, Attributes attrs) throws SAXException {
        if (this.state == BlockParserState.NONE) {
            if ("block".equals(tag)) {
                this.state = BlockParserState.BLOCK;
                String label = AttributeParser.getString(tag, attrs, "name");
                Block blockSegment = lookupBlock(label);
                this.currentBlock = blockSegment;
                if (blockSegment == null) {
                    throw XmlErrors.wrongAttributeValue(tag, "name", label);
                }
                RouteStatus blockState = readState(tag, attrs);
                GroupSide side = AttributeParser.getEnumOrDefault(tag, attrs, "side", GroupSide.NONE);
                // A missing position stays NaN and is handed to TrainTarget.toDistance, which
                // turns the raw value into a distance on the context segment.
                float def = AttributeParser.getFloatOrDefault(tag, attrs, "position", Float.NaN);
                double position = TrainTarget.toDistance(this.context, def);
                TrainTarget target = TrainTarget.of(this.context, blockState, side, position, null, TrackRoute.EMPTY);
                // The lock is registered while the start tag is read, so a block whose later child
                // fails is already locked.
                this.blockRegistry.setLock(this.currentBlock, TrainSequence.ofActiveTrain(target));
                return;
            }
            failNoSubtag(tag);
        } else if (this.state != BlockParserState.BLOCK) {
            failNoSubtag(tag);
        } else if ("items".equals(tag)) {
            this.state = BlockParserState.TRACK_ROUTE_ITEMS;
            pushChild(this.itemsParser, attrs);
        } else {
            failNoSubtag(tag);
        }
    }

    // A missing state, or one starting with "used" or "control", means the block is controlled.
    private RouteStatus readState(String tag, Attributes attrs) {
        // Matching is by case-sensitive prefix: "released" gives RELEASING, "reserved" gives
        // ROUTE, while "Used" or "free" fall through to UNKNOWN.
        String blockState = attrs.getValue("state");
        if (blockState == null || blockState.startsWith("used") || blockState.startsWith("control")) {
            return RouteStatus.CONTROL;
        }
        if (blockState.startsWith("releas")) {
            return RouteStatus.RELEASING;
        }
        if (blockState.startsWith("reserv")) {
            return RouteStatus.ROUTE;
        }
        return RouteStatus.UNKNOWN;
    }
}
