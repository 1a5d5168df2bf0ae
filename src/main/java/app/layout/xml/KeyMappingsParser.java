/*
 * Reads a key-mappings element into an immutable list of Binding values, each pairing a key stroke
 * with a layout item found by name. A three-state machine drives it. A key child moves NONE to KEY
 * and stores the parsed key as pending. An item child inside that key moves KEY to ITEM and binds
 * the pending key to the resolved item. End tags step back from ITEM to KEY and from KEY to NONE.
 * start must run before any child so that the mapping list exists, and getValue builds its result
 * from that list.
 */
package app.layout.xml;

import app.railway.control.Binding;
import app.railway.control.Controller;
import app.railway.control.Attribute2;
import app.util.Modifiers;
import app.util.DequeList;
import app.util.KeyBinding;
import app.util.KeyStroke;
import app.util.ImmutableList2;
import app.xml.AttributeParser;

import org.xml.sax.Attributes;

public class KeyMappingsParser extends BaseXmlParser<ImmutableList2<Binding>> {

    /**
     * Tracks nesting: NONE between keys, KEY inside a key element, ITEM inside an item element of
     * a key.
     */
    private ItemState state = ItemState.NONE;

    private DequeList<Binding> mappings;
    /**
     * Key read from the current key element. It becomes null once it is bound or once the key
     * element closes, so it binds at most one item.
     */
    private KeyBinding pendingKey;

    enum ItemState {
        NONE,
        KEY,
        ITEM
    }


    public KeyMappingsParser(LayoutSource registry) {
        super(registry);
    }

    /**
     * Adds a binding only while a key is pending. Because the key is cleared afterwards, under a
     * key holding two resolvable items only the first becomes a binding and the second adds
     * nothing.
     */
    private void addMapping(Attribute2<?, ?> factory) {
        KeyBinding key = pendingKey;
        if (key != null) {
            mappings.add(new Binding(key, factory));
            pendingKey = null; // clear processed key
        }
    }

    @Override
    public void endElement(String tagName, CharSequence text) {
        // Closing an item returns to KEY, and closing a key drops any unused pending key and
        // returns to NONE. In NONE the closing tag is the key-mappings element itself, which
        // endTag handles without a state change.
        ItemState newState = state;
        switch (state) {
            case NONE:
                endTag(tagName);
                return;
            case KEY:
                pendingKey = null; // clear processed key
                newState = ItemState.NONE;
                break;
            case ITEM:
                newState = ItemState.KEY;
                break;
            default:
                return;
        }
        state = newState;
    }

    @Override
    public void startChild(final String tagName, Attributes attributes) {
        switch (state) {
            case NONE:
                if ("key".equals(tagName)) {
                    state = ItemState.KEY;
                    String typeName = attributes.getValue("name");
                    // The name attribute wins: when it is present the key stroke is parsed from it
                    // and code is never read; otherwise code is read as an int. The raw modifier
                    // attribute, which may be absent, goes to Modifiers.fromXml.
                    pendingKey = KeyBinding.of(typeName != null ? KeyStroke.parse(typeName)
                                    : KeyStroke.fromCode(AttributeParser.getInt(tagName, attributes, "code")),
                            Modifiers.fromXml(attributes.getValue("modifier")));
                } else {
                    failNoSubtag(tagName);
                }
                break;
            case KEY:
                // Each item tag resolves its name through its own lookup, and the nine accessory
                // tags share the route controller's getByName. State moves to ITEM before the
                // lookup, so the end tag steps back to KEY even when nothing is found.
                String controlName;
                Attribute2<?, ?> factory;
                if ("track".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupBlock3(controlName);
                    // An unresolved name skips addMapping, so the pending key stays available for
                    // a later item in the same key element.
                    if (factory == null) {
                        break;
                    }
                } else if ("turnout".equals(tagName) || "signal".equals(tagName) ||
                        "relay".equals(tagName) || "light".equals(tagName) ||
                        "sound".equals(tagName) || "decoupler".equals(tagName) ||
                        "crossing".equals(tagName) || "turntable".equals(tagName)
                        || "transfer-table".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = getContext().getRouteController().getByName(controlName);
                    if (factory == null) {
                        break;
                    }
                } else if ("booster".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupBlock2(controlName);
                    if (factory == null) {
                        break;
                    }
                } else if ("feedback".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupRollingStock(controlName);
                    if (factory == null) {
                        break;
                    }
                } else if ("block".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupBlock(controlName);
                    if (factory == null) {
                        break;
                    }
                } else if ("lane".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupTrackSignal(controlName);
                    if (factory == null) {
                        break;
                    }
                } else if ("station".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupTrain(controlName);
                    if (factory == null) {
                        break;
                    }
                } else if ("intersection".equals(tagName)) {
                    state = ItemState.ITEM;
                    controlName = AttributeParser.getString(tagName, attributes, "name");
                    factory = lookupControlState(controlName);
                    if (factory == null) {
                        break;
                    }
                } else {
                    // An unknown tag inside a key returns here without binding anything, and the
                    // state stays KEY.
                    failNoSubtag(tagName);
                    return;
                }
                addMapping(factory);
                break;
            // Any child inside an item element is rejected.
            default:
                failNoSubtag(tagName);
        }
    }

    @Override
    public void start(Attributes attributes) {
        // clear nulls the mapping list, so the fresh list has to be created after it, not before.
        clear();
        mappings = DequeList.empty();
        state = ItemState.NONE;
    }

    @Override
    public ImmutableList2<Binding> getValue() {
        return getMappings();
    }

    @Override
    public String getTagName() {
        return "key-mappings";
    }

    @Override
    public void clear() {
        // mappings stays null until the next start creates a new list.
        mappings = null;
        pendingKey = null;
    }

    public ImmutableList2<Binding> getMappings() {
        return ImmutableList2.copyOf(mappings);
    }

}
