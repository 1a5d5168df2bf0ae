/*
 * Holds immutable enter, wait and leave rule lists for a route. The constructor is private and
 * every factory returns the shared NONE when all lists are empty, so any empty instance is NONE.
 * equals still compares list contents rather than identity.
 */
package app.railway.control;

import app.util.ImmutableList2;

/**
 * Immutable enter, wait and leave rule sets of a route.
 */
public final class TransitionRules
{
	/**
	 * Shared empty list used for unfilled rule slots.
	 */
	public static final ImmutableList2<RouteLink> EMPTY = ImmutableList2.empty();

	public static final TransitionRules NONE = new TransitionRules( EMPTY, EMPTY, EMPTY );

	private final ImmutableList2<RouteLink> enterRules;
	private final ImmutableList2<RouteLink> waitRules;
	private final ImmutableList2<RouteLink> leaveRules;

	private TransitionRules( ImmutableList2<RouteLink> enterRules, ImmutableList2<RouteLink> waitRules, ImmutableList2<RouteLink> leaveRules )
	{
		this.enterRules = enterRules;
		this.waitRules = waitRules;
		this.leaveRules = leaveRules;
	}


	public static TransitionRules of( ImmutableList2<RouteLink> enterRules, ImmutableList2<RouteLink> waitRules, ImmutableList2<RouteLink> leaveRules )
	{
		// E.g. of(EMPTY, EMPTY, EMPTY) returns NONE itself, not a new object.
		return enterRules.isEmpty() && waitRules.isEmpty() && leaveRules.isEmpty() ? NONE : new TransitionRules( enterRules, waitRules, leaveRules );
	}


	public static TransitionRules leaveOnly( RouteLink... leaveRules )
	{
		// No arguments yields NONE; otherwise only the leave list is filled.
		return leaveRules.length == 0 ? NONE : new TransitionRules( EMPTY, EMPTY, ImmutableList2.of( leaveRules ) );
	}


	public static TransitionRules waitOnly( RouteLink... waitRules )
	{
		return waitRules.length == 0 ? NONE : new TransitionRules( EMPTY, ImmutableList2.of( waitRules ), EMPTY );
	}


	/**
	 * @return Enter rules.
	 */
	public ImmutableList2<RouteLink> getEnterRules() {return enterRules;}

	/**
	 * @return Leave rules.
	 */
	public ImmutableList2<RouteLink> getLeaveRules() {return leaveRules;}

	/**
	 * @return Wait rules.
	 */
	public ImmutableList2<RouteLink> getWaitRules() {return waitRules;}

	public boolean isEmpty()
	{
		return enterRules.isEmpty() &&
			waitRules.isEmpty() &&
			leaveRules.isEmpty();
	}


	@Override
	public boolean equals( Object obj )
	{
		if (obj == this)
			return true;
		// The exact class is checked, so subclasses never match.
		if (obj == null || TransitionRules.class != obj.getClass())
			return false;
		TransitionRules other = (TransitionRules)obj;

		// Each list is compared by content and in the same slot, so rules moved from enter to wait
		// make the objects unequal.
		return enterRules.contentEquals( other.enterRules ) &&
		       waitRules.contentEquals( other.waitRules ) &&
		       leaveRules.contentEquals( other.leaveRules );
	}

	@Override
	public int hashCode()
	{
		int hash = 31 + enterRules.hashCode();
		hash = 31*hash + waitRules.hashCode();
		return 31*hash + leaveRules.hashCode();
	}

	@Override
	public String toString()
	{
		return "Enter: " + enterRules +
		       ", Wait: " + waitRules +
		       ", Leave: " + leaveRules;
	}
}
