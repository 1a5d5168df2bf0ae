/*
 * Positions on a car or train, with tests for the front and rear ends.
 */
package app.railway.control;

public enum CarEnd {
	NONE, ALL, BOTH, BOTH_INSIDE, FRONT, REAR, HEAD, TAIL;

	public boolean isRear() {
		return this == REAR;
	}

	public boolean isFront() {
		return this == FRONT;
	}

}
