/*
 * Holds a StateValue and a float length, both set at construction. equals requires the very same
 * state object and an equal length. hashCode mixes the state's hash with the length's bit pattern,
 * and toString prints both.
 */
package app.railway.control;

/**
 * A state paired with a length.
 * 
 */
public final class StateLength {

	// Fields
	private final StateValue state;
	private final float length;

	public StateLength(StateValue state, float length) {
		this.state = state;
		this.length = length;
	}

	public float getLength() {
		return length;
	}

	public StateValue getState() {
		return state;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (StateLength.class != obj.getClass())
			return false;
		final StateLength other = (StateLength) obj;
		if (this.state != other.state || this.length != other.length) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return state.hashCode() ^ Float.floatToIntBits(length);
	}

	@Override
	public String toString() {
		return "State " + state + ", length=" + length;
	}
}
