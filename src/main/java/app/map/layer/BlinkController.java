package app.map.layer;

/**
 * Show highlight blinking.
 *
 */
public abstract class BlinkController implements TickListener {
	//

	private boolean active;
	/** Rendering mechanism */
	protected final TickRegistry host;

	/**
	 * Half of the blink cycle; with period 500 and millisecond times, on for 0-499 and off for
	 * 500-999 of each 1000.
	 */
	private int period;

	public BlinkController(final TickRegistry host, final int period) {
		//
		this.host = host;
		//
		this.period = period;
	}

	//
	//
	//

	/** On during the first half of each double period. */
	private boolean isPhaseOn(final long now) {
		//
		return now % (period<<1) < period;
	}

	/** Override default value. */
	public void setPeriod(final int period) {
		//
		this.period = period;
	}

	@Override
	public void onTick(final long dueTime) {
		//
		if (isAllowed()) {
			//
			final boolean now = isPhaseOn(dueTime);
			// Repaints only when the phase flips, not on every tick; while blinking is not allowed
			// the flag is not updated.
			if (active != now) {
				active = now;
				// redraw
				host.onDone();
			}
		}
	}

	/** Whether blinking applies. */
	protected abstract boolean isAllowed();

	/** Whether currently shown. */
	public final boolean isOn() {
		//
		return isAllowed() && active;
	}

	//
	//
	//

	public void reset() {
		//
		active = isPhaseOn(System.currentTimeMillis());
	}
}
