/*
 * Declares an item that exposes a single floating-point value.
 */
package app.railway.control;

public interface Valued {
	float getValue();
}
