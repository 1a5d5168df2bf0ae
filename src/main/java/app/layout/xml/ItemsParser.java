/*
 * Collects one car route per "lane" or "lanes" child into a combined route list. Each child goes
 * to a single reused lane parser, and its result is taken when that parser finishes. beginItems
 * lets a caller start the element under any tag name, which then becomes the tag it closes on.
 */
package app.layout.xml;

import app.railway.control.CarRoute;
import app.railway.control.CarRoute2;
import app.util.DequeList;
import app.util.ImmutableList2;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

public final class ItemsParser extends BaseXmlParser<CarRoute2> {
    private DequeList<CarRoute> laneList;
    private String itemsName;
    private final LaneParser laneParser;

    public ItemsParser(LayoutSource owner) {
        super(owner);
        this.laneParser = new LaneParser(owner);
    }

    @Override
    public String getName() {
        return "items";
    }

    @Override
    public CarRoute2 getValue() {
        return buildItems();
    }

    @Override
    public String getTagName() {
        return this.itemsName;
    }

    @Override
    public void clear() {
        this.laneList = null;
        // The tag name falls back to "items"; laneList stays null until beginItems, which must run
        // before reset or buildItems.
        this.itemsName = getName();
    }

    @Override
    public void start(Attributes attr) {
        beginItems(getName(), attr);
    }

    @Override
    public void reset(ElementHandler<?> sub) {
        if (sub == this.laneParser) {
            // A finished lane parser's route is appended here, so routes keep child order.
            this.laneList.add(this.laneParser.buildLanes());
        }
        super.reset(sub);
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        endTag(tag);
    }

    @Override
    public void startChild(String tag, Attributes attrs) {
        if ("lane".equals(tag) || "lanes".equals(tag)) {
            // The lane parser takes over the element and is told the tag, because readLane treats
            // "lane" and "lanes" differently.
            this.processor.consume(this.laneParser);
            this.laneParser.readLane(tag, attrs);
            return;
        }
        failNoSubtag(tag);
    }

    public CarRoute2 buildItems() {
        return CarRoute2.of(ImmutableList2.copyOf(this.laneList));
    }

    public void beginItems(String tagName, Attributes attrs) {
        super.start(attrs);
        this.itemsName = tagName;
        this.laneList = DequeList.empty();
    }
}
