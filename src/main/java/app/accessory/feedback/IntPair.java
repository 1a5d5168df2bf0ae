/*
 * Immutable pair of ints used as a session marker, with value-based equality and hashing.
 */
package app.accessory.feedback;

import app.control.SessionMarker;

public class IntPair implements SessionMarker {

	private final int first;


	private final int second;



	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}



	public int getSecond() {
		return second;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact class, so a subclass instance never equals an IntPair.
		if (IntPair.class != obj.getClass())
			return false;
		IntPair other = (IntPair)obj;
		return first == other.first && second == other.second;
	}



	@Override
	public int hashCode() {
		// For example, first 1 and second 2 give 31 + 1 = 32, then 32 × 31 + 2 = 994.
		int prime = 31;
		int result = 31 + first;
		result = prime * result + second;
		return result;
	}



	public int getFirst() {
		return first;
	}

}
