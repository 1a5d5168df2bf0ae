/*
 * Immutable pair of a step number and a turntable direction, created only through the static
 * factories because the constructor is private.
 */
package app.railway.control;

public final class Connection2 {
	private final int step;
	private final TurntableDirection direction;

	private Connection2(int step, TurntableDirection direction) {
		this.step = step;
		this.direction = direction;
	}

	/**
	 * @param step
	 * @return connection without direction
	 */
	public static Connection2 of(int step) {
		// Delegates to the two-argument factory with TurntableDirection.NONE, so a connection
		// built without a direction still carries an enum value rather than null.
		return of(step, TurntableDirection.NONE);
	}

	public static Connection2 of(int step, TurntableDirection direction) {
		return new Connection2(step, direction);
	}

	public TurntableDirection getDirection() {
		return direction;
	}

	public int getStep() {
		return step;
	}

	@Override
	public String toString() {
		return "Connection: step=" + step + ", direction=" + direction;
	}

}
