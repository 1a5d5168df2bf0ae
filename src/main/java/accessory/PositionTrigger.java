/*
 * Immutable marker for a named position and a direction of travel, carrying an action to run.
 * isPassed tells whether a given position lies beyond the marker in that direction, and shifted
 * makes a moved copy.
 */
package accessory;

public final class PositionTrigger {

	private final String name;
	private final double position;
	private final boolean forward;
	private final Runnable action;
	
	public PositionTrigger(String name, double position, boolean forward, Runnable action) {
		this.name = name;
		this.position = position;
		this.forward = forward;
		this.action = action;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isPassed(double position) {
		// The comparison is strict. A forward trigger at 10.0 counts as passed at 10.5 but not at
		// 10.0; a backward one counts only below 10.0.
		return forward ? position > this.position : position < this.position;
	}
	
	public double getPosition() {
		return position;
	}
	
	public PositionTrigger shifted(double shift) {
		// Returns a new trigger; this one stays unchanged.
		return new PositionTrigger(name, position + shift, forward, action);
	}
	
	public Runnable getAction() {
		return action;
	}
	
	boolean isForward() {
		return forward;
	}
	
	@Override
	public String toString() {
		return String.format("%s position %s %.3f m", name, forward ? ">" : "<", position);
	}
}
