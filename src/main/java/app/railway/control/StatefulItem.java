/*
 * Base for weakly referenced items that also carry a relay state, with the item's line passed to
 * the superclass.
 */
package app.railway.control;

public abstract class StatefulItem<T extends SpeedSource> extends WeakRefItem<T> {
	
	private final RelayState state;

	protected StatefulItem(T element, RelayState state, int line) {
		super(element, line);
		this.state = state;
	}
	
	/**
	 * Requires both the superclass sameAs match and an equal relay state, and the state must be
	 * non-null here and in hashCode.
	 */
	protected final boolean isSameState(StatefulItem<?> other) {
		return sameAs(other) && state.equals(other.state);
	}

	public final RelayState getState() {
		return state;
	}

	@Override
	public final int hashCode() {
		int hc = super.hashCode();
		return 31 * hc + state.hashCode();
	}
}
