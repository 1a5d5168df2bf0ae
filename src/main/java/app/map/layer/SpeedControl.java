package app.map.layer;

import app.railway.control.LayoutController;
import app.railway.control.Target;
import app.map.item.Direction;
import app.util.SpeedUnit;

/**
 * Implements a view displaying the commanded speed of a train.
 */
public final class SpeedControl extends AbstractGenericView<CellKind> implements ActionStep
{
	/**
	 * Return the speed of a lane for display.
	 *
	 * @param lane a track lane
	 * @return the rounded speed, {@code 0} if the lane has no speed,
	 *     or {@code -1} if the speed is zero or not a number
	 */
	private int speedValue(Target lane)
	{
		// A lane without speed shows 0, while a zero or NaN speed shows -1, the same value draw
		// uses when no lane resolves.
		if (lane.getType().getDefaultSpeed() <= 0)
			return 0;

		float measure = lane.getSpeed();
		if (measure != 0 && !Float.isNaN(measure))
		{
			LayoutController active = lane.getOwner2();

			// Convert to the controller's speed unit
			if (active != null)
			{
				SpeedUnit unit = active.getBlockList().getSpeedUnit();
				// Converts from the default unit to the controller's; without a controller the
				// default unit stays.
				measure = SpeedUnit.DEFAULT_UNIT.convert(unit, measure);
			}

			// Math.round on a float rounds half up: 12.5 gives 13, -12.5 gives -12.
			return Math.round(measure);
		}

		return -1;
	}

	/**
	 * @return the cell's associated lane, or {@code null}
	 *     if one has not been assigned
	 */
	public Target getDelegate()
	{
		CellKind value = getValue();

		return value instanceof LaneHolder
				? ((LaneHolder) value).getLaneValue()
				: null;
	}

	@Override
	public void accept(ToolContext tool)
	{
		Direction marker = tool.getDirection(this);

		tool.begin();
		tool.commit();
		tool.markDirection(marker);

		// The displayed lane comes from the tool, not from getDelegate.
		Target lane = tool.getSignal(getValue());

		tool.commit();
		tool.markDirection(marker);

		tool.drawValue(lane != null ? speedValue(lane) : -1);
	}

	@Override
	public boolean handleInput(InputState input)
	{
		if (input.isSelectEvent()
				&& input.isShiftDown())
		{
			Target lear = getDelegate();
			// Only a positive speed is set to 0; Shift presses are consumed either way, other
			// input is not.
			if (lear != null
					&& lear.getSpeed() > 0)
			{
				lear.setSpeed(0);
			}

			return true;
		}

		return false;
	}
}
