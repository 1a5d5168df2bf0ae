/*
 * Builds one Train from a station element and its children. start reads the attributes and creates
 * the object through the factory taken from the context. startChild and endElement then fill it
 * in, driven by the state field. Plain text children (description, comment, id) only switch the
 * state, and their text is stored when the element ends. Structured children (options, blocks,
 * train-types) are handed to a sub-handler through pushChild, and the state records which result
 * reset must collect once that sub-handler finishes.
 */
package app.layout.xml;

import app.railway.control.ComponentFactory;
import app.railway.control.ModeMapper;
import app.railway.control.StationType;
import app.railway.control.StationType2;
import app.railway.control.Train;
import app.flow.path.RouteOrder;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;

public final class StationHandler extends BaseXmlParser<Train> {

    /**
     * Obtained from getContext().getLaneList(); every station object is created through it in
     * start.
     */
    private final ComponentFactory factory;
    private final OptionsHandler<StationType> optionsHandler;
    private final BlockParser4 blocks;
    private final TrainTypeHandler2 trainTypes;
    /**
     * The object under construction; null after clear until start runs.
     */
    private Train station;
    private State state;

    public StationHandler(LayoutSource layout) {
        super(layout);
        optionsHandler = new ItemLoader2(this, layout, StationType.class);
        this.blocks = new BlockParser4(layout);
        this.trainTypes = new TrainTypeHandler2(layout);
        this.factory = getContext().getLaneList();
    }


    /**
     * Runs when a pushed child handler completes: the state set in startChild selects which result
     * to copy into the station, then goes back to NONE. The options result is taken only if the
     * finished handler is the options handler itself.
     */
    @Override
    public void reset(ElementHandler<?> element) {
        switch (state) {
            case OPTIONS:
                if (element == optionsHandler) {
                    station.setOptions(optionsHandler.build());
                }
                state = State.NONE;
                break;
            case BLOCKS:
                // The blocks result is stored as the station's mode.
                station.setMode(blocks.buildResult());
                state = State.NONE;
                break;
            case TRAIN_TYPES:
                // The collected train types are stored as the station's position.
                station.setPosition(trainTypes.getTrainTypes());
                state = State.NONE;
                break;
        }
        super.reset(element);
    }

    /**
     * In NONE this closing tag belongs to the station element itself and is passed to endTag. In a
     * text state, the child's text is stored and the state returns to NONE so the next child can
     * be recognised.
     */
    @Override
    public void endElement(String tag, CharSequence data) {
        switch (state) {
            case NONE:
                endTag(tag);
                return;
            case DESCRIPTION:
                // the description text is the station's description, not its name
                station.setDescription(AttributeParser.toText(tag, data));
                break;
            case COMMENT:
                station.setComment(AttributeParser.asText(tag, data));
                break;
            case ID:
                station.setId(AttributeParser.toId(tag, data));
                break;
            default:
                break;
        }
        state = State.NONE;
    }

    /**
     * Children are accepted only in NONE, so a tag nested inside description, comment or id, or
     * any unknown tag, goes to failNoSubtag.
     */
    @Override
    public void startChild(String tag, Attributes attributes) {
        switch (state) {
            case NONE:
                switch (tag) {
                    case "description":
                        state = State.DESCRIPTION;
                        break;
                    case "comment":
                        state = State.COMMENT;
                        break;
                    case "id":
                        state = State.ID;
                        break;
                    case "options":
                        state = State.OPTIONS;
                        pushChild(optionsHandler, attributes);
                        break;
                    case "blocks":
                        state = State.BLOCKS;
                        pushChild(blocks, attributes);
                        break;
                    case "train-types":
                        state = State.TRAIN_TYPES;
                        pushChild(trainTypes, attributes);
                        break;
                    default:
                        failNoSubtag(tag);
                        break;
                }
                break;
            default:
                failNoSubtag(tag);
                break;
        }
    }

    /**
     * Only type is read with getEnum and no default; the other attributes have defaults. The
     * selection default depends on the type: ModeMapper maps it to a RouteOrder, and an explicit
     * selection attribute overrides that. The threshold attribute becomes the speed limit and is 0
     * when absent.
     */
    @Override
    public void start(Attributes attributes) {
        String tag = getTagName();
        // Drops the previous station so values from an earlier element cannot leak into this one.
        clear();
        String name = AttributeParser.getString(tag, attributes, "name");
        String description = AttributeParser.getStringOrDefault(tag, attributes, "description", "");
        StationType2 type = AttributeParser.getEnum(StationType2.class, tag, attributes, "type");
        RouteOrder signal = AttributeParser.getEnumOrDefault(tag, attributes, "selection", ModeMapper.toSelectionMode(type));
        int speedLimit = AttributeParser.getIntOrDefault(tag, attributes, "threshold", 0);
        station = factory.create(name, description, type);
        station.setSignal(signal);
        station.setSpeedLimit(speedLimit);
        state = State.NONE;
    }

    enum State {
        NONE,
        DESCRIPTION,
        ID,
        OPTIONS,
        TYPE,
        COMMENT,
        BLOCKS,
        TRAIN_TYPES
    }

    @Override
    public Train getValue() {
        return station;
    }

    @Override
    public String getTagName() {
        return "station";
    }

    @Override
    public void clear() {
        station = null;
    }

}
