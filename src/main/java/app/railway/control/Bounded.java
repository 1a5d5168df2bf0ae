/*
 * Declares an integer range read through min and max.
 */
package app.railway.control;

public interface Bounded {
	int min();

	int max();
}
