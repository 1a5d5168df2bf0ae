package app.railway.control;

/**
 * Immutable. equals and hashCode are not overridden, so two connections are equal only when they
 * are the same object.
 */
public final class Connection {
	private final int step;
	private final GroupSide side;
	private final RollingStock target;

	private Connection(final int step, final GroupSide side, final RollingStock target) {
		this.step = step;
		this.side = side;
		this.target = target;
	}

	/**
	 * Creates an instance
	 *
	 * @param step   the step
	 * @param side   the side
	 * @param target the target
	 * @return the created instance
	 */
	final public static Connection of(final int step, final GroupSide side, final RollingStock target) {
		return new Connection(step, side, target);
	}

	/**
	 * Gets the target entry
	 *
	 * @return the target entry
	 */
	final public RollingStock getTarget() {
		return target;
	}

	/**
	 * Gets an instance with the given target entry
	 *
	 * @param target the target entry
	 * @return this instance if the target is unchanged, else a new instance
	 */
	final public Connection withTarget(final RollingStock target) {
		// Compares targets by identity, so an equal but distinct target still yields a new
		// instance. Step and side are kept.
		return this.target == target ? this : new Connection(step, side, target);
	}

	/**
	 * Gets the side of the entry
	 *
	 * @return the {@link GroupSide} instance
	 */
	final public GroupSide getSide() {
		return side;
	}

	/**
	 * Gets the step
	 *
	 * @return the step
	 */
	final public int getStep() {
		return step;
	}

	@Override
	final public String toString() {
		final StringBuilder result = new StringBuilder();
		// The target is left out of the text.
		result.append("Connection: step=").append(step);
		result.append(", side=").append(side);
		return result.toString();
	}
}
