package app.map.layer;

import app.railway.control.Aspect2;
import app.railway.control.ChannelMode;
import app.railway.control.GeneralAspect;
import app.railway.control.Signal;

/**
 * Controller for the signal blanking modes.
 */
public final class AspectController
		extends BlinkController {
	/** Blink period in milliseconds. */
	private static final int BLINK_PERIOD = 500;

	/** The signal with the blink attribute. */
	private Signal signal;

	private Aspect2 aspect;

	/** The current blink state. */
	private ChannelMode state;

	/**
	 * Creates a new controller.
	 * 
	 * @param executor scheduling class.
	 * @param signal   signal component of assignment.
	 */
	public AspectController(final TickRegistry executor, final Signal signal) {
		// The state starts as NONE, so the controller is not yet registered with the host.
		super(executor, BLINK_PERIOD);
		this.signal = signal;
		aspect = signal.getDefaultAspect();
		state = ChannelMode.NONE;
	}

	/**
	 * Assigns a new signal and takes over its blink period.
	 * 
	 * @param element new signal.
	 */
	public final void setSignal(final Signal element) {
		if (signal != element) {
			signal = element;
			// Only the period follows the new signal; the mode is not recomputed for the current
			// aspect.
			setPeriod(BLINK_PERIOD);
		}
	}

	public void setAspect(final Aspect2 aspect2) {
		if (aspect != aspect2) {
			aspect = aspect2;
			
			final ChannelMode newTrigger = aspect2.getChannelMode();
			
			// Registered with the host only while the mode is not none. None to active resets,
			// then adds; active to none removes; active to active keeps the registration.
			if (state != newTrigger) {
				if (newTrigger.isNone()) {
					if (!state.isNone()) {
						host.removeListener(this);
					}
				} else if (state.isNone()) {
					reset();
					host.addListener(this);
				}
				state = newTrigger;
			}
		}
	}

	/**
	 * Gets whether the output is currently enabled.
	 * 
	 * @return enable value.
	 */
	@Override
	protected boolean isAllowed() {
		return !state.isNone();
	}

	/**
	 * Returns to the general signal without an aspect.
	 */
	public void reset2() {
		// The signal is set first so the mode for NONE is looked up on GENERAL.
		setSignal(Signal.GENERAL);
		setAspect(GeneralAspect.NONE);
	}

	public Aspect2 getAspect() {
		// While the blink is on, the alternate aspect is reported.
		return isOn() ? aspect.getDefault() : aspect;
	}

	/**
	 * Get the assigned signal.
	 * 
	 * @return the signal.
	 */
	public final Signal getSignal() {
		return signal;
	}
}
