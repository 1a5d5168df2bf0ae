package app.map.layer;

import app.railway.control.Clock;
import app.station.listeners.StatusListener;

/**
 * Represents a clock widget.
 */
public final class ClockControl extends BaseWidget implements InputHandler
{
	private Clock turnout;

	/** Listens for status changes of the clock. */
	private final StatusListener listener = new StateChangeListener(this);

	/**
	 * Test if the clock's time scale is at most 20.
	 * 
	 * @param clock a clock
	 * @return {@code true} iff the clock is in short range
	 */
	public static boolean hasShortRange(Clock clock)
	{
		// Seconds are drawn only for scales up to 20: scale 20 qualifies, 21 does not.
		return clock.getTimeConfig().getFactor() <= 20;
	}

	/**
	 * Return the clock tied to this cell.
	 *
	 * @return the clock, or {@code null} if there is none
	 */
	public Clock getDelegate()
	{
		return turnout;
	}

	@Override
	public void accept(ToolContext tool)
	{
		// With state display off the clock is treated as absent and the fixed face below is drawn.
		Clock clock = tool.getMode().isControl() ? getDelegate() : null;
		// -1 leaves a hand undrawn; seconds stay -1 for scales above 20.
		int highlight = -1;
		int mark = -1;
		int hash = -1;
		boolean running = false;

		if (clock != null)
		{
			int value = clock.getTime();

			highlight = Clock.hourOf(value);
			mark = Clock.minuteOf(value);
			if (hasShortRange(clock))
				hash = Clock.secondOf(value);
			running = clock.isRunning();
		}
		else
		{
			// Fixed face of 15:37:55 with the clock stopped.
			highlight = 15;
			mark = 37;
			hash = 55;
		}

		getLocation();
		tool.drawClock(this, highlight, mark, hash, running);
	}

	/**
	 * Set the clock to control and display.
	 *
	 * @param clock the new clock
	 */
	public void setTurnout(Clock clock)
	{
		// Moving the listener only on a real change keeps it registered once, on the current clock
		// only.
		if (turnout != clock)
		{
			// Stop listening to the old clock
			if (turnout != null)
				turnout.removeTimeListener(listener);

			this.turnout = clock;

			// Start listening to the new clock
			if (clock != null)
				turnout.addTimeListener(listener);
		}
	}

	@Override
	public boolean handleInput(InputState input)
	{
		if (!input.isSelectEvent())
			return false;

		Clock clock = getDelegate();
		if (clock != null)
		{
			// Meta or middle button toggles running; a double click clears the time with Control,
			// resets to model time with Shift, otherwise to now.
			if (input.isMetaDown() || input.isMiddleButton())
				clock.toggleRunning();
			else if (input.getCount() == 2)
			{
				if (input.isControlDown())
					clock.clearTime();
				else if (input.isShiftDown())
					clock.resetToModelTime();
				else
					clock.resetToNow();
			}
		}

		// Every press is consumed, even without a clock.
		return true;
	}

	@Override
	public void close()
	{
		if (turnout != null)
		{
			// Detach first so the clock no longer calls into the closed widget.
			turnout.removeTimeListener(listener);
			turnout = null;
		}

		super.close();
	}

	@Override
	public Depth getDepth()
	{
		return Depth.CLOCK;
	}
}
