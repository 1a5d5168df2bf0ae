/*
 * Ties a motion tracker to a locomotive; readSpeed turns a decoder speed step into a speed through
 * SpeedMathKt.getSpeedForStep, using the locomotive as the profile source.
 */
package accessory;

import app.railway.control.Locomotive2;

/**
 * Motion tracker of a locomotive (the counterpart of CarMotionTracker): the speed of a decoder
 * step comes from the locomotive's speed profile.
 */
class BlockRule extends MotionTracker<Locomotive2> {
	final Loc loc;

	BlockRule(Loc loc, Locomotive2 owner) {
		super(owner);
		this.loc = loc;
	}

	@Override
	protected float readSpeed(Locomotive2 owner, int speedStep) {
		return SpeedMathKt.getSpeedForStep(owner, speedStep);
	}
}
