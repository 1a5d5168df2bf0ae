package app.map.layer;

import app.railway.control.AccessoryState4;
import app.railway.control.Controller;
import app.railway.control.ItemActions;
import app.railway.control.LayoutProperty;
import app.railway.control.StateValue;
import app.railway.control.TrackElement;
import app.railway.control.TurnoutState;
import app.railway.control.TurnoutType;

/**
 * An accessory panel mapped to a turnout.
 */
public abstract class TurnoutPanel<G extends Shaped>
		extends AccessoryPanel<G, TrackElement>
{
	/** The type of the mapped turnout. */
	private TurnoutType direction;

	/** An index configured for this panel. */
	private int index;

	protected TurnoutPanel(TurnoutType direction, int index)
	{
		this.direction = direction;
		this.index = index;
	}

	@Override
	protected void onAccessoryChanged()
	{
		// Only TurnoutSet shapes hold a turnout to keep in step.
		G shape = getValue();
		if (shape instanceof TurnoutSet)
		{
			TurnoutSet set = (TurnoutSet) shape;

			TrackElement turnout = getTurnout();
			// Assign only on change, because setTurnout also resets the states to the defaults.
			if (set.getTurnout() != turnout)
				set.setTurnout(turnout);
		}

		onCancel();
	}

	@Override
	protected final void onReset()
	{
		// Reservation changes only need a repaint.
		onCancel();
	}

	/**
	 * @return the turnout to which this panel is mapped
	 */
	public final TrackElement getTurnout()
	{
		return getDelegate();
	}

	/**
	 * Get the index value configured in this panel.
	 *
	 * @return the index
	 */
	public final int getIndex2()
	{
		return index;
	}

	/**
	 * @return the type of the associated turnout
	 */
	public final TurnoutType getDirection()
	{
		return direction;
	}

	/**
	 * Return the state of some turnout, {@link TurnoutState#NONE} if its
	 * state differs from the confirmed state, or {@link TurnoutState#ALL}
	 * if there is no turnout or the state is not a turnout state.
	 *
	 * @param turnout a turnout, or {@code null}
	 * @return the enumeration value corresponding to the turnout state
	 */
	public final TurnoutState stateOf(TrackElement turnout)
	{
		if (turnout != null)
		{
			StateValue state = turnout.getState();
			// A requested state not yet confirmed shows as NONE; the comparison is by identity.
			if (state != turnout.getTargetState())
				return TurnoutState.NONE;

			return state instanceof TurnoutState
					? (TurnoutState) state
					: TurnoutState.ALL;
		}

		return TurnoutState.ALL;
	}

	@Override
	protected void onStateChanged(Controller controller)
	{
		onCancel();
	}

	@Override
	protected boolean needsRefresh(LayoutProperty property)
	{
		// Only state mapping and option changes need a refresh.
		switch (property)
		{
			case STATE_MAPPING:
			case OPTIONS:
				return true;

			default:
				return false;
		}
	}

	@Override
	public final boolean handleInput(InputState input)
	{
		// Only single clicks are handled; after this check every click is consumed, even with no
		// turnout or a blocked request.
		if (!input.isSingleCount())
			return false;

		TrackElement turnout = getTurnout();
		if (turnout == null)
			return true;

		// Shift acts as the mask; Shift with Control resets the turnout instead of switching it.
		boolean mask = input.isShiftDown();

		if (mask && input.isControlDown())
		{
			turnout.reset();
			return true;
		}

		TurnoutType type = turnout.getTurnoutType();
		// Alt skips the limit check; Control without Shift or Alt also locks the requested state.
		boolean checked = !input.isAlternate();
		boolean clear = !mask && checked && input.isControlDown();

		if (type == TurnoutType.THREE_WAY)
		{
			// Three-way turnouts use the side of the click; a click on neither side does nothing.
			Side accepted = Side.sideOfPoint(this, input.getPrimaryLabel());

			if (accepted.isNone())
				return true;

			if (ItemActions.isTurnoutBlocked(turnout, mask)) 
				return true;

			StateValue state = turnout.getState();
			// From straight the click side picks left or right; from any other state the request
			// goes back to straight.
			TurnoutState selection = TurnoutState.STRAIGHT;

			if (state == selection)
			{
				selection = accepted.isLeft()
						? TurnoutState.DIVERGE_UPPER
						: TurnoutState.DIVERGE_LOWER;
			}

			// Unless the limits are ignored, only allowed states are requested
			if (checked && !turnout.getStateMapping().isActive(selection))
				return true;

			// The state is locked before it is requested.
			if (clear)
				turnout.setTargetState(selection);

			turnout.applyState(selection);
			return true;
		}

		ItemActions.toggleTurnout(turnout, mask, checked, clear);

		return true;
	}

	/**
	 * Draw a status marker for the turnout, if one applies.
	 *
	 * @param tool the target
	 */
	protected final void drawStatus(ToolContext tool)
	{
		TrackElement turnout = getTurnout();
		if (turnout == null)
			return;

		StatusMarker marker = null;

		// Reserved wins over manual, which wins over limited; reserved is checked only while state
		// display is on.
		if (tool.getMode().isControl()
				&& turnout.getReservation().isReserved())
		{
			marker = StatusMarker.RESERVED;
		}
		else if (turnout.getOptions().contains(AccessoryState4.MANUAL))
			marker = StatusMarker.MANUAL;
		else if (turnout.getStateMapping().hasUnresolved())
			marker = StatusMarker.LIMITED;

		if (marker != null)
		{
			tool.setDirection(getBuilder(), getDirection());
			tool.drawMarker(marker);
		}
	}

	/**
	 * Set the turnout for this panel.
	 *
	 * @param turnout a turnout to bind, or {@code null}
	 */
	public final void setTurnout(TrackElement turnout)
	{
		// A null turnout leaves the stored type unchanged.
		if (turnout != null)
			direction = turnout.getTurnoutType();

		setAccessory(turnout);
	}

	/**
	 * Resolve the state to display.
	 *
	 * @param tool the target
	 * @return {@link TurnoutState#ALL} in edit mode, otherwise the state
	 *     of the mapped turnout
	 */
	protected final TurnoutState resolveState(ToolContext tool)
	{
		// In edit mode no lock is drawn and the state is ALL.
		if (tool.getMode().isEdit())
			return TurnoutState.ALL;

		TrackElement turnout = getTurnout();
		// The lock is drawn here only when the panel has no shape value.
		if (getValue() == null && turnout != null)
			tool.isAllowed(turnout.getReservation());

		return stateOf(turnout);
	}

	/**
	 * Update the turnout type if the given controller is the mapped turnout.
	 */
	@Override
	protected final void onElementSwapped(Controller replacement)
	{
		TrackElement turnout = getTurnout();
		// Only the mapped turnout updates the type; other replacements are ignored.
		if (turnout == replacement)
		{
			direction = turnout.getTurnoutType();
			onDone();
		}
	}
}
