package app.map.layer;

import app.railway.control.Controller;
import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.ItemActions;
import app.railway.control.Measurable;
import app.railway.control.StateValue;

/**
 * An accessory panel mapped to a crossing.
 */
public final class SwitchControl
		extends AccessoryPanel<Shaped, Measurable> implements SizedTarget
{
	/** The type of the mapped crossing. */
	private CrossingType mode;

	/**
	 * Create a crossing control with the given type.
	 * 
	 * @param mode the type of the crossing
	 */
	public SwitchControl(CrossingType mode)
	{
		this.mode = mode;
	}
	
	/**
	 * @return the cell's associated crossing
	 */
	public Measurable getTurnout()
	{
		return getDelegate();
	}

	/**
	 * Return the state of a crossing, {@link CrossingState#NONE} if its
	 * state differs from the confirmed state, or {@link CrossingState#ALL}
	 * if there is no crossing or the state is not a crossing state.
	 *
	 * @param turnout a crossing, or {@code null}
	 * @return the enumeration value corresponding to the crossing state
	 */
	public final CrossingState stateOf(Measurable turnout)
	{
		if (turnout != null)
		{
			StateValue state = turnout.getState();
			// A requested state not yet confirmed shows as NONE; the comparison is by identity.
			if (state != turnout.getTargetState())
				return CrossingState.NONE;

			return state instanceof CrossingState
					? (CrossingState) state
					: CrossingState.ALL;
		}

		return CrossingState.ALL;
	}

	@Override
	public void accept(ToolContext tool)
	{
		Measurable turnout = getTurnout();
		StatusMarker marker = null;
		CrossingState state = CrossingState.ALL;

		// State and reservation are used only while state display is on; otherwise ALL is drawn
		// with no marker.
		if (turnout != null
				&& tool.getMode().isControl())
		{
			state = stateOf(turnout);

			if (turnout.getReservation().isReserved())
			{
				marker = StatusMarker.RESERVED;
			}
		}

		getLocation();
		tool.drawCrossing(this,
				getBuilder(), mode, state);
		if (marker != null)
		{
			// Centers the marker, at 10.5 by 10.5 for a single 21 by 21 cell.
			tool.setOrigin(getWidth() * 0.5, getHeight() * 0.5);
			tool.drawMarker(marker);
		}
	}

	@Override
	public boolean handleInput(InputState input)
	{
		// Only single clicks are handled; each one is consumed, with or without a crossing.
		if (!input.isSingleCount())
			return false;

		Measurable turnout = getTurnout();
		if (turnout != null)
		{
			// Shift with Control resets; otherwise the crossing toggles, with Shift passed as the
			// mask.
			boolean mask = input.isShiftDown();

			if (mask && input.isControlDown())
				turnout.reset();
			else
				ItemActions.toggleCrossing(turnout, mask);
		}

		return true;
	}

	/**
	 * Set the crossing for this panel.
	 *
	 * @param turnout a crossing to bind, or {@code null}
	 */
	public void setTurnout(Measurable turnout)
	{
		// A null crossing leaves the stored type unchanged.
		if (turnout != null)
			mode = turnout.getOptions2();

		setAccessory(turnout);
	}

	/**
	 * Update the crossing type if the given controller is the mapped crossing.
	 */
	@Override
	protected final void onElementSwapped(Controller replacement)
	{
		Measurable turnout = getTurnout();
		// Only the mapped crossing updates the type; other replacements are ignored.
		if (turnout == replacement)
		{
			mode = turnout.getOptions2();
			onDone();
		}
	}
	
	@Override
	public Depth getDepth()
	{
		return Depth.CROSSING;
	}
}
