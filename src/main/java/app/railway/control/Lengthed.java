/*
 * StateValue that also exposes an integer step.
 */
package app.railway.control;

public interface Lengthed extends StateValue {
	int getStep();
}
