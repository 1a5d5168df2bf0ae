/*
 * Declares an item exposing a name and whether it is valid.
 */
package app.railway.control;

public interface Named {
	String name();

	boolean isValid();
}
