/*
 * Three controller roles, each with its own identity check.
 */
package app.railway.control;

/**
 * Describes controller role
 */
public enum ControlRole {
	NONE,

	SLAVE,

	MASTER;

	public boolean isSlave() {
		return this == SLAVE;
	}

	public boolean isNone() {
		return this == NONE;
	}

	public boolean isMaster() {
		return this == MASTER;
	}

}
