/*
 * Places a crossing on a grid area. It has a fixed location and crossing type, plus a replaceable
 * reference to a Measurable crossing held in a Slot. Writing adds a direction attribute only when
 * the location is known, then the type. The child step writes the crossing reference. matches
 * compares location, type and crossing by identity.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.CrossingType;
import app.railway.control.Measurable;
import app.util.Slot;
import app.xml.AttributeParser;
import app.xml.XmlOutput;

/**
 * Defines a map item that represents a crossing.
 */
public final class CrossingItem extends GridItem {
    private final Direction location;
    private final CrossingType crossingType;
    private volatile Slot<Controller> crossingRef;

    public CrossingItem(final int columnNumber, final int rowNumber, final int width,
            final int height, final Direction location, final CrossingType crossingType) {
        super(columnNumber, rowNumber, width, height);
        this.location = location;
        this.crossingType = crossingType;
        // Starts with an empty Slot until setCrossingRef assigns a crossing.
        crossingRef = Slot.empty();
    }

    public void setCrossingRef(final Measurable crossing) {
        // A null crossing resets to an empty Slot. Otherwise the crossing's profile Slot is
        // stored, and getCrossing reads through it.
        crossingRef = crossing == null ? Slot.empty() : crossing.getProfile();
    }

    @Override
    protected void writeAttributes(final XmlOutput output) {
        super.writeAttributes(output);
        // An unknown location is left out of the output rather than written as a code.
        if (getLocation().isKnown()) {
            output.attribute("direction", location.getCode());
        }
        output.attribute("type", AttributeParser.enumToXmlName(crossingType));
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Unchecked cast, so other must be a CrossingItem.
        final CrossingItem crossingItem = (CrossingItem) other;
        return super.matches(other) && location == crossingItem.location
                && crossingType == crossingItem.crossingType
                && getCrossing() == crossingItem.getCrossing();
    }

    @Override
    protected boolean writeChild(final XmlOutput output) {
        return LayoutXmlWriter.writeRef(output, "crossing", getCrossing());
    }

    public Direction getLocation() {
        return location;
    }

    @Override
    public String getItemName() {
        return "crossing-item";
    }

    public Measurable getCrossing() {
        // Casts the Controller held by the current Slot to Measurable.
        return (Measurable) crossingRef.get();
    }

    public CrossingType getCrossingType() {
        return crossingType;
    }
}
