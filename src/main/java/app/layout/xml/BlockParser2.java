/*
 * Parses a block element into a TrainSequence. start clears earlier data and looks up the Block by
 * name. The attributes of each train child are gathered into fields, and when that train closes
 * they become a TrainTarget appended to items. An items element inside a train goes to the shared
 * ItemsLoader, whose result becomes that train's route once reset sees the child finish. An items
 * element directly under block is pushed to the same loader, but its result is dropped. The state
 * field tracks the open nesting level, so startChild, endElement and reset must see their calls in
 * document order.
 */
package app.layout.xml;

import lombok.SneakyThrows;
import app.railway.control.Block;
import app.railway.control.GroupSide;
import app.railway.control.RollingStock;
import app.railway.control.RouteStatus;
import app.railway.control.Segment;
import app.railway.control.TrackRoute;
import app.railway.control.TrainSequence;
import app.railway.control.TrainTarget;
import app.util.DequeList;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class BlockParser2 extends BaseXmlParser<TrainSequence> {
    private Block block;
    private BlockState state;
    private final ItemsLoader trackRouteParser;

    /**
     * Trains committed so far, in document order; activeIndex is an index into this list.
     */
    private DequeList<TrainTarget> items;

    // current state
    private int activeIndex;
    /**
     * Attributes of the train element now open; resetTrain puts them back to their unset values
     * (null, UNKNOWN, NONE, NaN, EMPTY) after every commit.
     */
    private Segment train;
    private RouteStatus trainState;
    private GroupSide direction;
    private double position;
    private RollingStock feedback;
    private TrackRoute route;

    /**
     * NONE means inside block itself, TRAIN inside a train, FEEDBACK inside a train's feedback,
     * TRACK_ROUTE_ITEMS an items under a train handled by the loader, and OLD_ITEMS an items
     * directly under block handled by the loader.
     */
    enum BlockState {
        NONE, TRAIN, FEEDBACK, TRACK_ROUTE_ITEMS, OLD_ITEMS;
    }

    /**
     * A train is appended only when its entry was found, its state is known and a direction is
     * set; otherwise the gathered values are dropped without an error. It is reset either way, so
     * the next train starts empty.
     */
    private void commitTrain() {
        if (train != null && trainState.isKnown() && direction.isSet()) {
            TrainTarget t = TrainTarget.of(train, trainState, direction, position, feedback, route);
            items.add(t);
        }
        resetTrain();
    }

    private void resetTrain() {
        train = null;
        trainState = RouteStatus.UNKNOWN;
        direction = GroupSide.NONE;
        position = Double.NaN;
        feedback = null;
        route = TrackRoute.EMPTY;
    }

    public BlockParser2(LayoutSource context) {
        super(context);
        this.state = BlockState.NONE;
        this.trackRouteParser = new ItemsLoader(context);
        this.items = DequeList.withCapacity(4);
    }

    /**
     * Runs when a pushed child handler finishes; the state set before the push decides whether the
     * loader's item set is kept as the route or thrown away.
     */
    @Override
    public void reset(ElementHandler<?> child) {
        switch (state) {
            case TRACK_ROUTE_ITEMS:
                this.route = trackRouteParser.getItemSet();
                // Returning to TRAIN lets the train's own closing tag commit it with the route
                // just collected.
                this.state = BlockState.TRAIN;
                break;
            case OLD_ITEMS:
                this.state = BlockState.NONE;
                break;
        }

        super.reset(child);
    }

    /**
     * Closing a train commits it, then shares the NONE reset with OLD_ITEMS; in NONE the closing
     * tag belongs to block itself and goes to endTag; any other state, FEEDBACK included, goes
     * back to TRAIN.
     */
    @Override
    public void endElement(final String e, CharSequence v) {
        BlockState state2 = state;
        switch (state) {
            case TRAIN: {
                this.commitTrain();
                // fall through
            }
            case OLD_ITEMS: {
                state2 = BlockState.NONE;
                break;
            }
            case NONE: {
                endTag(e);
                return;
            }
            default: {
                state2 = BlockState.TRAIN;
            }
        }
        this.state = state2;
    }

    @Override
    public void startChild(final String e, final Attributes a) throws SAXException {
        BlockState state2 = state;

        switch (state) {
            case NONE: {
                if ("train".equals(e)) {
                    state2 = BlockState.TRAIN;
                    this.state = state2;
                    // The train name is resolved against the layout state; position is then turned
                    // into a distance for that train.
                    this.train = lookupNamedEntry(e, a, getContext().getLayoutState());
                    this.trainState = AttributeParser.getEnumOrDefault(e, a, "state", RouteStatus.CONTROL);
                    this.direction = AttributeParser.getEnumOrDefault(e, a, "direction", GroupSide.NONE);
                    float pos = AttributeParser.getFloatOrDefault(e, a, "position", Float.NaN);
                    this.position = TrainTarget.toDistance(train, pos);
                    boolean active = AttributeParser.getBoolOrDefault(e, a, "active", false);
                    // The index is the slot this train takes if it is committed; for example, with
                    // two trains already in items an active third train gives activeIndex 2. If
                    // several trains are active, the last one wins.
                    if (active) {
                        activeIndex = items.size();
                    }
                    return;
                } else if ("items".equals(e)) {
                    state2 = BlockState.OLD_ITEMS;
                    // Breaks out to the shared push below, with OLD_ITEMS set so reset discards
                    // what the loader returns.
                    break;
                }
                failNoSubtag(e);
                return;
            }
            case TRAIN: {
                if ("feedback".equals(e)) {
                    state2 = BlockState.FEEDBACK;
                    this.state = state2;
                    this.feedback = lookupNamedEntry(e, a, getContext().getTurntable());
                    return;
                } else if ("items".equals(e)) {
                    state2 = BlockState.TRACK_ROUTE_ITEMS;
                    break;
                }
                failNoSubtag(e);
                return;
            }
            default: {
                failNoSubtag(e);
                return;
            }
        }
        // The state is stored before the push so reset can tell the two items cases apart.
        this.state = state2;
        pushChild(trackRouteParser, a);
    }

    @Override
    @SneakyThrows
    public void start(Attributes a) {
        final String e = getTagName();
        // The parser is reused for each block, so clear must run before the lookup or earlier
        // trains would leak into this block.
        clear();
        this.block = lookupNamedEntry(e, a, getContext().getTimetable());
    }

    @Override public TrainSequence getValue() { return buildBlockList(); }

    @Override public String getTagName() { return "block"; }

    @Override
    public void clear() {
        this.block = null;
        this.activeIndex = 0;
        items.clear();
        resetTrain();
    }

    public Block getBlock() { return block; }

    /**
     * Combines the committed trains with the recorded active index; activeIndex stays 0 when no
     * train was marked active.
     */
    public TrainSequence buildBlockList() {
        return TrainSequence.ofList(activeIndex, items);
    }
}
