/*
 * Value object tying a track turnout, held through its profile Slot, to a set of turnout states.
 * It can serve as a placeable or lane element. writeTo opens a turnout tag with the turnout name
 * and numbered state attributes. Equality compares the Slot by identity and the states by equals,
 * and hashCode combines the hashes of the same two fields.
 */
package app.map.item;

import app.railway.control.Controller;
import app.railway.control.NamedItem;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.util.ImmutableSet;
import app.util.Slot;
import app.xml.XmlOutput;

/**
 * Defines a group of turnout parts that are related and that can be used on a turnout tile.
 */
public final class TurnoutGroup implements Placeable, LaneElement {
    /**
     * Shared empty state set used by the no-argument constructor.
     */
    public static ImmutableSet<TurnoutState> DEFAULT_STATES = ImmutableSet.empty();

    private final Slot<Controller> turnoutRef;
    private final ImmutableSet<TurnoutState> states;

    public TurnoutGroup() {
        this(null, DEFAULT_STATES);
    }

    public TurnoutGroup(final TrackElement turnout, final ImmutableSet<TurnoutState> states) {
        // With no turnout the group keeps an empty Controller Slot, so getTurnout reads from a
        // Slot and never from a null field.
        this.turnoutRef = turnout != null ? turnout.getProfile() : Slot.empty(Controller.class);
        this.states = states;
    }

    /**
     * Retrieves the turnout associated with the turnout part.
     * @return the turnout or null if no turnout is associated
     */
    public final TrackElement getTurnout() {
        return (TrackElement) turnoutRef.get();
    }

    @Override
    public final void writeTo(final XmlOutput output) {
        final NamedItem turnout = getTurnout();

        output.openTag(getGroupName());
        // Without a turnout only the bare tag is opened, and no states are written.
        if (turnout != null) {
            output.attribute("name", turnout.getName());

            // State keys are numbered from the second one on. For example, three states give
            // state, state2 and state3, each set to the lower-case constant name, in the set's
            // iteration order.
            int index = 1;
            for (final TurnoutState state : states) {
                String key = "state";
                if (index > 1) {
                    key += index;
                }
                output.attribute(key, state.name().toLowerCase());
                ++index;
            }
        }
        // Ends only the start tag; closing the element is left to the caller.
        output.endStartTag();
    }

    public final boolean isSameGroup(final TurnoutGroup other) {
        // The Slot objects are compared by identity, the state sets by equals.
        return turnoutRef == other.turnoutRef && states.equals(other.states);
    }

    public final ImmutableSet<TurnoutState> getStates() {
        return states;
    }

    @Override
    public TrackElement getModel() {
        return getTurnout();
    }

    /* --- Object overrides --- */

    @Override
    public final boolean equals(final Object other) {
        return this == other || other != null && getClass() == other.getClass()
                && isSameGroup((TurnoutGroup) other);
    }

    @Override
    public final String getGroupName() {
        return "turnout";
    }

    @Override
    public int hashCode() {
        return turnoutRef.hashCode() ^ states.hashCode();
    }

    @Override
    public String toString() {
        return "TurnoutGroup: " + getTurnout() + ", states=" + states;
    }
}
