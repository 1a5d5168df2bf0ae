package app.map.layer;

import app.railway.control.Controller;
import app.railway.control.NamedItem;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.map.item.TurnoutGroup;
import app.util.Comparisons;
import app.util.ImmutableSet;
import app.util.Slot;

/**
 * Associates a turnout with zero or more turnout states.
 */
public abstract class TurnoutSet extends OrderedItem
{
	/** The wrapped turnout, may be an unset reference. */
	private Slot<Controller> turnouts;

	/** The wrapped states, which may be an empty set. */
	private ImmutableSet<TurnoutState> types;

	/**
	 * Create a new set with a given turnout and states.
	 *
	 * @param turnout the turnout, or {@code null}
	 * @param types the states
	 */
	public TurnoutSet(TrackElement turnout, ImmutableSet<TurnoutState> types)
	{
		setTurnoutAndTypes(turnout, types);
	}

	/**
	 * Compare this object with another to determine their order.
	 *
	 * @param obj the other object to compare to
	 * @return an integer indicating the result of the comparison
	 */
	@Override
	protected int compareExtra(Shaped obj)
	{
		// Throws ClassCastException if obj is not a TurnoutSet.
		TurnoutSet info = (TurnoutSet) obj;

		// Orders by number of states, then by the first state only; equal sizes with the same
		// first state compare equal, as do two empty sets.
		int size = types.size();
		int result = Comparisons.compareInt(size, info.types.size());

		if (result == 0 && size > 0)
			result = types.get(0).compareTo(info.types.get(0));

		return result;
	}

	/**
	 * Set the turnout for this object, with the default states.
	 *
	 * @param turnout a turnout to bind
	 */
	public final void setTurnout(TrackElement turnout)
	{
		// Replaces any configured states with the defaults.
		setTurnoutAndTypes(turnout, TurnoutGroup.DEFAULT_STATES);
	}

	/**
	 * Set the turnout and states for this object.
	 *
	 * @param turnout a turnout to bind, or {@code null}
	 * @param types a set of states
	 */
	public final void setTurnoutAndTypes(TrackElement turnout, ImmutableSet<TurnoutState> types)
	{
		// A null turnout becomes an empty slot; otherwise the turnout's reference is stored, not
		// the turnout itself.
		this.turnouts = turnout == null ? Slot.empty() : turnout.getProfile();
		this.types = types;
	}

	/**
	 * Return the states configured in this object.
	 *
	 * @return a set of states
	 */
	public final ImmutableSet<TurnoutState> getTypes()
	{
		return types;
	}

	/**
	 * Return the associated turnout.
	 *
	 * @return the turnout, or {@code null}
	 */
	public final TrackElement getTurnout()
	{
		// The cast assumes the slot holds a TrackElement.
		return (TrackElement) turnouts.get();
	}

	/**
	 * Test if this object has no states.
	 *
	 * @return {@code true} if the set of states is empty
	 */
	public final boolean isEmpty()
	{
		return types.isEmpty();
	}

	@Override
	public final TrackElement getShape()
	{
		return getTurnout();
	}

	@Override
	public final String toString()
	{
		NamedItem item = getTurnout();

		// Prints "No turnout" when the slot is empty, followed by the rank.
		return (item != null ? item.getName() : "No turnout") + " : " + getRank();
	}
}
