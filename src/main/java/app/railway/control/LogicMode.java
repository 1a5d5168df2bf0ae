/*
 * Three logic modes, with tests for NOT and ANTI; NORMAL has no helper method.
 */
package app.railway.control;

public enum LogicMode {

	NOT,
	NORMAL,
	ANTI;

	public boolean isNot() {
		return this == NOT;
	}

	public boolean isAnti() {
		return this == ANTI;
	}
}
