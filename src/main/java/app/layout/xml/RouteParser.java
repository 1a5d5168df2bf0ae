/*
 * Builds one Vehicle from a route element. start reads the name, description, active and type
 * attributes and creates the object through the context's turnouts factory, then child elements
 * fill it in. Text children (description, comment, id, direction-change) set a state whose end tag
 * stores the text. Options and items go to child handlers, and reset stores their results.
 * Accessory, repeat and reservation read only attributes. Every child end returns the state to
 * NONE.
 */
package app.layout.xml;

import app.railway.control.AccessoryFactory;
import app.railway.control.DirectionChange;
import app.railway.control.RouteOption;
import app.railway.control.RouteType2;
import app.railway.control.Vehicle;
import app.xml.AttributeParser;
import app.xml.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for layout Route state from xml file
 */
public final class RouteParser
        extends BaseXmlParser<Vehicle> {

    private final OptionsHandler<RouteOption> optionsCache;
    /**
     * Factory taken from the context's turnouts; start calls it to create each route.
     */
    private final AccessoryFactory routeFactory;
    private final BlockGroupParser itemsParser;

    /**
     * Route under construction, null after clear until the next start creates it.
     */
    private Vehicle route;

    enum RouteState {
        NONE,
        DESCRIPTION,
        ID,
        OPTIONS,
        REPEAT,
        RESERVATION,
        DIRECTION_CHANGE,
        ACCESSORY,
        COMMENT,
        ITEMS
    }

    /**
     * start sets this to NONE, and children are accepted only in NONE, so any element nested
     * inside a text or attribute-only child is rejected.
     */
    private RouteState state;

    /**
     * Constructor
     *
     * @param registry parent parsers registry
     */
    public RouteParser(final LayoutSource registry) {
        super(registry);
        optionsCache = new RouteItemCache(this, registry, RouteOption.class);
        itemsParser = new BlockGroupParser(registry);
        routeFactory = getContext().getTurnouts();
    }

    /**
     * reset after element end
     *
     * @param handler finished child handler
     */
    @Override
    public void reset(ElementHandler<?> handler) {
        // OPTIONS stores the options only when the finished handler is optionsCache, whereas ITEMS
        // builds from itemsParser whichever handler finished. Both cases then return to NONE.
        switch (state) {
            case OPTIONS: {
                EnumFlagsParser options = optionsCache;
                if (handler == options) {
                    route.setOptions(options.build());
                }
                state = RouteState.NONE;
                break;
            }
            case ITEMS: {
                BlockGroupParser items = itemsParser;
                route.setItems(items.build());
                state = RouteState.NONE;
                break;
            }
        }
        super.reset(handler);
    }

    @Override
    public void endElement(String tagName, CharSequence text)
            throws SAXException {
        // In NONE the closing tag is the route element itself and goes to endTag. States without
        // text, such as repeat, reservation or accessory, just return to NONE.
        switch (state) {
            case NONE:
                endTag(tagName);
                return;
            case COMMENT:
                route.setComment(AttributeParser.asText(tagName, text));
                break;
            case DESCRIPTION:
                // the description text is the route's description, not its name
                route.setDescription(AttributeParser.toText(tagName, text));
                break;
            case DIRECTION_CHANGE:
                route.setDirectionChange(AttributeParser.toEnum(DirectionChange.class, tagName, text));
                break;
            case ID:
                route.setId(AttributeParser.toId(tagName, text));
                break;
        }
        state = RouteState.NONE;
    }

    @Override
    public void startChild(final String tagName, Attributes attributes) {
        // Tags carrying text set newState and assign it at the end, while tags handled by
        // attributes or child handlers set state directly and return.
        RouteState newState;
        switch (state) {
            case NONE:
                final String REPEAT_TAG = "repeat";
                final String RESERVATION_TAG = "reservation";
                switch (tagName) {
                    case "description":
                        newState = RouteState.DESCRIPTION;
                        break;
                    case "options":
                        state = RouteState.OPTIONS;
                        pushChild(optionsCache, attributes);
                        return;
                    case "accessory": {
                        state = RouteState.ACCESSORY;
                        // The SET_ALWAYS option is added to the route's options only when
                        // setAlways is true.
                        if (AttributeParser.getBoolOrDefault(tagName, attributes,
                                "setAlways", false)) {
                            route.setOptions(route.getOptions().with(RouteOption.SET_ALWAYS));
                        }
                        return;
                    }
                    case REPEAT_TAG: {
                        state = RouteState.REPEAT;
                        int repeat = AttributeParser.getInt(tagName, attributes,
                                "count");
                        route.setReservationCount(repeat);
                        return;
                    }
                    case RESERVATION_TAG: {
                        state = RouteState.RESERVATION;
                        int reservationCount = AttributeParser.getInt(tagName, attributes,
                                "count");
                        // start defaults to 2 when the attribute is absent.
                        int start = AttributeParser.getIntOrDefault(tagName, attributes,
                                "start", 2);
                        route.setRepeatCount(reservationCount);
                        route.setReservedStartCount(start);
                        return;
                    }
                    case "direction-change":
                        newState = RouteState.DIRECTION_CHANGE;
                        break;
                    case "comment":
                        newState = RouteState.COMMENT;
                        break;
                    case "id": {
                        newState = RouteState.ID;
                        break;
                    }
                    case "items": {
                        state = RouteState.ITEMS;
                        // itemsParser is registered with the processor and started here, and reset
                        // stores its build result.
                        processor.consume(itemsParser);
                        itemsParser.startItems(tagName, attributes);
                        return;
                    }
                    default:
                        failNoSubtag(tagName);
                        return;
                }
                break;
            default:
                failNoSubtag(tagName);
                return;
        }
        state = newState;
    }

    @Override
    public void start(Attributes attributes) {
        String tagName = getTagName();
        // The previous route is dropped before the attributes are read, so a failure while reading
        // them leaves route null.
        clear();
        String name = AttributeParser.getString(tagName, attributes, "name");
        String description = AttributeParser.getStringOrDefault(tagName, attributes,
                "description", "");
        boolean active = AttributeParser.getBoolOrDefault(tagName, attributes,
                "active", true);
        RouteType2 type = AttributeParser.getEnumOrDefault(tagName, attributes,
                "type", RouteType2.DEFAULT);
        // description defaults to an empty string and active to true. For example, <route
        // name="R1"/> creates an active route R1 with an empty description and type DEFAULT.
        route = this.routeFactory.create(name, description, active);
        route.setType(type);
        state = RouteState.NONE;
    }

    @Override
    public Vehicle getValue() {
        return route;
    }

    @Override
    public String getTagName() {
        return "route";
    }

    @Override
    public void clear() {
        route = null;
    }
}
