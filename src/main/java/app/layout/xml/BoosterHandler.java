/*
 * Parses a booster element into a Block2 created by the layout model, using the element's name,
 * description, type and state attributes. start creates the object. startChild then moves a small
 * state machine for each child tag and pushes the nested options and limits handlers where needed.
 * endElement stores text content for the current state. reset receives a pushed child handler when
 * it finishes and copies its result into the booster. An interface child collects its address
 * children through the inherited address list, and the assignment is built when the interface
 * element closes.
 */
package app.layout.xml;

import app.railway.control.AccessoryTable;
import app.railway.control.Block2;
import app.railway.control.BoosterStatus;
import app.railway.control.BoosterType;
import app.railway.control.BoosterType2;
import app.railway.control.ControlType;
import app.railway.control.TaskHolder;
import app.xml.AttributeParser;
import app.xml.ElementHandler;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds one Block2 from a booster element. The state field records which child element is open, so
 * its text and nested tags reach the right setter.
 */
public final class BoosterHandler extends AddressListHandler<Block2> {

    /**
     * INTERFACE and ADDRESS nest, because address tags are accepted only while an interface is
     * open. RELAY and FEEDBACK read everything from attributes, so they carry no text.
     */
    enum BoosterState {
        NONE,
        DESCRIPTION,
        ID,
        OPTIONS,
        INTERFACE,
        ADDRESS,
        RELAY,
        FEEDBACK,
        LIMITS,
        COMMENT
    }

    private BoosterState state = BoosterState.NONE;

    private Block2 booster;

    // Children handlers
    private final OptionsHandler<BoosterType> optionsHandler;
    private final LimitsHandler               limitsHandler;

    /**
     * This is the layout model taken from the context. Every booster is created through its newKey
     * with the name and description.
     */
    private final AccessoryTable boosterFactory;


    public BoosterHandler(LayoutSource context) {
        super(context);
        // The lookup handler is given this handler as its owner.
        this.optionsHandler = new ItemLookupHandler(this, context, BoosterType.class);
        this.limitsHandler  = new LimitsHandler(context);
        this.boosterFactory = context.getModel().getLayoutModel();
    }

    @Override
    public void reset(final ElementHandler<?> child) {

        // Only the OPTIONS and LIMITS states have a pushed child. The identity check takes a
        // result only from the matching handler, but the state returns to NONE either way. Every
        // other state leaves the booster untouched before the superclass reset runs.
        switch (state) {
            case OPTIONS -> {
                if (child == optionsHandler) booster.setOptions(optionsHandler.build());
                state = BoosterState.NONE;
            }
            case LIMITS -> {
                if (child == limitsHandler) booster.setLimits(limitsHandler.buildLimits());
                state = BoosterState.NONE;
            }
        }
        super.reset(child);
    }

    @Override
    public void endElement(String tag, CharSequence content) throws SAXException {

        // Text states store the content and return to NONE. Closing an address adds its value and
        // goes back to INTERFACE, so several addresses build up before the interface closes and
        // build() turns them into the assignment. The default case sends RELAY, FEEDBACK and any
        // other state back to NONE.
        switch (state) {
            case NONE -> endTag(tag);
            case DESCRIPTION -> {
                booster.setDescription(AttributeParser.toText(tag, content));
                state = BoosterState.NONE;
            }
            case ID -> {
                booster.setId(AttributeParser.toId(tag, content));
                state = BoosterState.NONE;
            }
            case COMMENT -> {
                booster.setComment(AttributeParser.asText(tag, content));
                state = BoosterState.NONE;
            }
            case INTERFACE -> {
                booster.setAssignment(build());
                state = BoosterState.NONE;
            }
            case ADDRESS -> {
                addValue(tag, content);
                state = BoosterState.INTERFACE;
            }
            default -> state = BoosterState.NONE;
        }
    }

    @Override
    public void startChild(String tag, Attributes attr) {

        // startChild declares no checked exceptions, so any throwable, including SAXException from
        // failNoSubtag, is rethrown unchanged through sneakyThrow.
        try {
            switch (state) {
                case NONE -> {
                    if ("description".equals(tag)) {
                        state = BoosterState.DESCRIPTION;
                    } else if ("options".equals(tag)) {
                        state = BoosterState.OPTIONS;
                        pushChild(optionsHandler, attr);
                    } else if ("interface".equals(tag)) {
                        state = BoosterState.INTERFACE;

                        // Whether the booster's type is known is passed to the slot lookup, so the
                        // type attribute read in start affects how the target is resolved.
                        final var type = booster.getType();
                        booster.setTarget(parseSlotLookup(tag, attr, ControlType.BOOSTERS, type.isKnown()));
                        readAddress(tag, attr);
                    } else if ("relay".equals(tag)) {
                        state = BoosterState.RELAY;

                        final var name = AttributeParser.getString(tag, attr, "name");
                        // A TaskHolder is accepted. A component of any other kind is rejected as a
                        // wrong name value, and a null lookup is silently ignored.
                        final var relay = lookupComponent(name);
                        if (relay instanceof TaskHolder) { booster.setTask((TaskHolder) relay); }
                        else if (relay != null) throw XmlErrors.wrongAttributeValue(tag, "name", name);
                    } else if ("feedback".equals(tag)) {
                        state = BoosterState.FEEDBACK;

                        final var name = AttributeParser.getString(tag, attr, "name");
                        // A null lookup leaves the rolling stock unset without raising an error.
                        final var feedback = lookupRollingStock(name);
                        if (feedback != null) booster.setRollingStock(feedback);
                    } else if ("limits".equals(tag)) {
                        state = BoosterState.LIMITS;
                        pushChild(limitsHandler, attr);

                    } else if ("comment".equals(tag)) {
                        state = BoosterState.COMMENT;

                    } else if ("id".equals(tag)) {
                        state = BoosterState.ID;

                    } else failNoSubtag(tag);

                }
                case INTERFACE -> {
                    if ("address".equals(tag)) {
                        state = BoosterState.ADDRESS;
                    } else failNoSubtag(tag);
                }
                // Any state other than NONE or INTERFACE rejects nested tags, so markup inside
                // description, id or comment fails.
                default -> failNoSubtag(tag);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void start(final Attributes attr) {

        final var tag = getTagName();
        // Clearing first drops the previous booster and the inherited address data before a new
        // one is built.
        clear();

        final var name        = AttributeParser.getString(tag, attr, "name");
        final var description = AttributeParser.getStringOrDefault(tag, attr, "description", "");
        // Missing attributes fall back to defaults: type becomes OTHER, state becomes UNKNOWN and
        // description becomes an empty string.
        final var type        = AttributeParser.getEnumOrDefault(tag, attr, "type", BoosterType2.OTHER);
        // This local variable shadows the state field, which is why the field is written through
        // this.state below.
        final var state       = AttributeParser.getEnumOrDefault(tag, attr, "state", BoosterStatus.UNKNOWN);

        booster = boosterFactory.newKey(name, description);
        booster.setType(type);
        booster.setStatus(state);
        this.state = BoosterState.NONE;
    }

    /**
     * The value is null after clear until start creates the next booster.
     */
    @Override
    public Block2 getValue() { return growCapacity(); }

    @Override
    public String getTagName() { return "booster"; }

    @Override
    public void clear() {
        super.clear();
        booster = null;
    }

    public Block2 growCapacity() { return booster; }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable passes through as it
        // is. The RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
