/*
 * Shared base for turnout tiles, generic over the kind of part they carry. It keeps a location,
 * turnout type, step and a replaceable turnout reference. Most overrides are final, so subclasses
 * mainly choose the part type and the kind. Saving writes the type and a non-default step, then
 * the direction and a follow direction. The turnout reference is written as a child only when no
 * part is set.
 */
package app.map.item;

import app.layout.xml.LayoutXmlWriter;
import app.railway.control.Controller;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutType;
import app.util.Comparisons;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines a base class for turnout parts that are related and that can be used on a turnout tile.
 */
public abstract class TurnoutItemBase<P extends MapElement> extends MapItem {
    private final Direction location;
    private final P part;
    private final TurnoutType turnoutType;
    private final int step;
    /**
     * Volatile and replaced whole by setTurnoutRef. It starts as an empty Slot.
     */
    private volatile Slot<Controller> turnoutRef;

    public TurnoutItemBase(final int columnNumber, final int rowNumber,
            final int layer, final Direction location, final P part,
            final TurnoutType turnoutType, final int step) {
        super(columnNumber, rowNumber, layer);
        this.location = location;
        this.part = part;
        this.turnoutType = turnoutType;
        this.step = step;
        turnoutRef = Slot.empty();
    }

    /**
     * Retrieves the part associated with this turnout item.
     * @return the part
     */
    public final P getElement() {
        return part;
    }

    public final void setTurnoutRef(final TrackElement turnout) {
        // A null turnout resets to an empty Slot. Otherwise the turnout's profile Slot is stored,
        // and getTurnout reads through it.
        turnoutRef = turnout == null ? Slot.empty() : turnout.getProfile();
    }

    @Override
    protected final void writeAttributes(final XmlOutput output) {
        super.writeAttributes(output);
        output.attribute("type", turnoutType.getCode());
        // Step 1 is the default and is omitted. For example, step 2 writes step=2.
        if (step != 1) {
            output.attribute("step", step);
        }
    }

    @Override
    protected final void writeLinks(final XmlOutput output, final Direction leadTrackone,
            final Direction leadTracktwo) {
        // The direction comes from the stored location, written only when it is known.
        final Direction currentLocation = getDirection();
        if (currentLocation.isKnown()) {
            output.attribute("direction", currentLocation.getCode());
        }
        // follow is written only when the second lead is known and differs from this item's
        // location. For example, a lead equal to the location writes nothing.
        if (leadTracktwo.isKnown() && leadTracktwo != currentLocation) {
            output.attribute("follow", leadTracktwo.getCode());
        }
    }

    @Override
    protected boolean matches(final MapItem other) {
        // Raw cast, so other must be a TurnoutItemBase. The part is compared through
        // Comparisons.equalObjects, the other fields by identity.
        final TurnoutItemBase turnoutItem = (TurnoutItemBase) other;
        return super.matches(other) && location == turnoutItem.location
                && turnoutType == turnoutItem.turnoutType && step == turnoutItem.step
                && Comparisons.equalObjects(part, turnoutItem.part)
                && getTurnout() == turnoutItem.getTurnout();
    }

    @Override
    protected final boolean writeChild(final XmlOutput output) {
        // When a part is present, no turnout reference is written and the method reports that
        // nothing was written.
        if (part != null) {
            return false;
        }
        // Without a part, the turnout reference becomes the child element, and writeRef's result
        // tells the caller whether anything was emitted.
        return LayoutXmlWriter.writeRef(output, "turnout", getTurnout());
    }

    public final Direction getDirection() {
        return location;
    }

    @Override
    public final String getItemName() {
        return "turnout-item";
    }

    public final int getStep() {
        return step;
    }

    public final TrackElement getTurnout() {
        return (TrackElement) turnoutRef.get();
    }

    public final TurnoutType getTurnoutType() {
        return turnoutType;
    }
}
