/*
 * Step plan that moves a decoder speed step toward a target by a fixed increment, weighted by a
 * mass value. evaluate and scale share sumOverSteps, which adds the profile speeds of the steps
 * taken. evaluate computes twice the start speed in m/s plus mass times that sum, and scale
 * inverts the same formula to find the mass that gives a wanted value.
 */
package app.railway.control;

import app.util.SpeedUnit;

/**
 * Step plan implementation simulating mass with fixed speed steps.
 *
 */
public final class MassSimulation extends StepPlan {

	private final int mass, step;

	MassSimulation(int m, int s) {
		this.mass = m;
		this.step = s;
	}

	private static double twiceValue(float v) {
		return 2 * SpeedUnit.KM_H.toMetersPerSecond(v);
	}

	private double sumOverSteps(int s0, int ds, final SpeedProfile sp) {
		int nextSpeed = nextStep(s0, ds);
		// The start step is excluded. With start 2, target 7 and step 3 the sum is speedAt(7) +
		// speedAt(5); it is converted from km/h to m/s and multiplied by 0.1.
		double sum = sp.speedAt(ds);
		for (; nextSpeed != ds; nextSpeed = nextStep(nextSpeed, ds)) {
			sum += sp.speedAt(nextSpeed);
		}
		return 0.1 * SpeedUnit.KM_H.toMetersPerSecond(sum);
	}

	private int nextStep(int s0, int ds) {
		// Steps clamp at the target in either direction; for example, with step 3 from 2 toward 7
		// the steps are 5 then 7.
		return s0 < ds ? Math.min(s0 + step, ds) : Math.max(s0 - step, ds);
	}

	@Override
	public float evaluate(int currentSpeed, int wantedSpeed, final SpeedProfile sp) {
		float s0 = sp.speedAt(currentSpeed);
		double result = twiceValue(s0) + mass * sumOverSteps(currentSpeed, wantedSpeed, sp);
		return (float) result;
	}

	public int getMass() {
		return mass;
	}

	@Override
	public final StepPlan scale(float factor, int currentSpeed, int wantedSpeed, final SpeedProfile sp) {
		float s0 = sp.speedAt(currentSpeed);
		double m = sumOverSteps(currentSpeed, wantedSpeed, sp);
		double target = factor - twiceValue(s0);
		// A zero step sum, or a factor not above twice the start speed, leaves no mass to solve
		// for.
		if (m == 0 || target <= 0) {
			return StepPlan.EMPTY;
		}
		// The new mass is the rounded quotient of the remaining value and the step sum, and this
		// instance is reused when that mass is unchanged.
		final int sc = (int) Math.round(target / m);
		return sc == mass ? this : new MassSimulation(sc, step);
	}

	public int getStep() {
		return step;
	}

	@Override
	public DecoderStep stepAt(int speed, int targetSpeed) {
		if (mass == 0) {
			// Zero mass means no decoder step is produced.
			return null;
		}
		int result = nextStep(speed, targetSpeed);
		return new DecoderStep(result, mass);
	}

	// ---- infrastructure ------------------------

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MassSimulation other = (MassSimulation) obj;
		return mass == other.mass && step == other.step;
	}

	@Override
	public int hashCode() {
		return (mass) ^ step;
	}

	@Override
	public String toString() {
		return "Mass simulation = " + (mass == 0 ? "None" : (mass + " ms ( " + step + ")"));
	}
}
