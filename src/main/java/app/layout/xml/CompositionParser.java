/*
 * Builds a train consist from a "composition" element whose children each add one entry, in
 * document order, to a shared list. An entry is a named locomotive with a direction, a named wagon
 * with a direction, or an anonymous item described by length and flags. Each child is a leaf:
 * entering it moves the state off NONE, so any nested tag is rejected, and its end tag returns to
 * NONE. getValue assembles the consist from the list and the locomotive marked main, and start
 * clears both so one composition never mixes with the previous one.
 */
package app.layout.xml;

import app.railway.control.Direction;
import app.railway.control.Locomotive2;
import app.railway.control.Wagon;
import accessory.LocomotiveItem;
import accessory.TrainConsist;
import accessory.TrainItem;
import accessory.WagonInfo;
import accessory.WagonRef;
import app.util.DequeList;
import app.util.LengthUnit;
import app.xml.AttributeParser;
import app.xml.XmlErrors;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class CompositionParser extends BaseXmlParser<TrainConsist> {
    /**
     * Entries of all three kinds share this list; their order here is the order handed to the
     * consist.
     */
    private final DequeList<WagonInfo> items = DequeList.empty();
    /**
     * The last locomotive with main set wins; stays null when none is marked.
     */
    private LocomotiveItem mainLocomotive = null;
    private CompositionState state = CompositionState.NONE;

    enum CompositionState {
        NONE,
        LOC,
        WAGON,
        ITEM
    }

    public CompositionParser(LayoutSource owner) {
        super(owner);
    }

    @Override
    public TrainConsist getValue() {
        return buildComposition();
    }

    @Override
    public String getTagName() {
        return "composition";
    }

    @Override
    public void clear() {
        this.items.clear();
        this.mainLocomotive = null;
    }

    @Override
    public void start(Attributes attr) {
        clear();
        this.state = CompositionState.NONE;
    }

    @Override
    public void endElement(String tag, CharSequence text) {
        switch (this.state) {
            // NONE means the end tag closes the "composition" element itself; any other state
            // closes a leaf child.
            case NONE:
                endTag(tag);
                return;
            default:
                this.state = CompositionState.NONE;
                return;
        }
    }

    @Override
    public void startChild(String tag, Attributes attrs) throws SAXException {
        switch (this.state) {
            case NONE:
                if ("locomotive".equals(tag)) {
                    this.state = CompositionState.LOC;
                    String label = AttributeParser.getString(tag, attrs, "name");
                    Locomotive2 loc = lookupLocomotive2(label);
                    if (loc == null) {
                        throw XmlErrors.wrongAttributeValue(tag, "name", label);
                    }
                    // Direction defaults to FORWARD for locomotives and wagons alike.
                    Direction direction = AttributeParser.getEnumOrDefault(tag, attrs, "direction", Direction.FORWARD);
                    LocomotiveItem item = LocomotiveItem.createWithDirection(loc, direction);
                    this.items.add(item);
                    boolean isMain = AttributeParser.getBoolOrDefault(tag, attrs, "main", false);
                    if (isMain) {
                        this.mainLocomotive = item;
                        return;
                    }
                    return;
                } else if ("wagon".equals(tag)) {
                    this.state = CompositionState.WAGON;
                    String label2 = AttributeParser.getString(tag, attrs, "name");
                    Wagon wagon = lookupWagon(label2);
                    if (wagon == null) {
                        throw XmlErrors.wrongAttributeValue(tag, "name", label2);
                    }
                    Direction direction2 = AttributeParser.getEnumOrDefault(tag, attrs, "direction", Direction.FORWARD);
                    this.items.add(WagonRef.create(wagon, direction2));
                    return;
                } else if ("item".equals(tag)) {
                    this.state = CompositionState.ITEM;
                    // The length is read in the unit given on the element, LengthUnit.DEFAULT when
                    // absent, and converted by units.apply; a missing length is 0 before
                    // conversion.
                    LengthUnit units = BaseXmlParser.parseUnit(tag, attrs, LengthUnit.DEFAULT);
                    float length = units.apply(AttributeParser.getFloatOrDefault(tag, attrs, "length", 0.0f));
                    boolean controlLoss = AttributeParser.getBoolOrDefault(tag, attrs, "control", false);
                    boolean powered = AttributeParser.getBoolOrDefault(tag, attrs, "detected", false);
                    // TrainItem.create takes the "detected" flag before the "control" flag, the
                    // reverse of the order they are read in.
                    this.items.add(TrainItem.create(length, powered, controlLoss));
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

    /**
     * Reads the list at call time, so a call before the element ends reflects only the entries
     * seen so far.
     */
    public TrainConsist buildComposition() {
        return TrainConsist.ofCollection(this.items, this.mainLocomotive);
    }
}
