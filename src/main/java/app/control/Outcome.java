/*
 * Result of an operation: failed, succeeded or notified.
 */
package app.control;

public enum Outcome {
	FAILED, SUCCEEDED, NOTIFIED
}
