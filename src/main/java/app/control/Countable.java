package app.control;

/**
 * Object that has a size.
 *
 */
public interface Countable {

	/**
	 * @return the size
	 */
	int count();
	
}
