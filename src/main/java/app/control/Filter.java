package app.control;

import java.io.IOException;

/**
 * Filter for {@link Frame} reception.
 *
 */
public interface Filter<T extends Frame> {
	
	/**
	 * @param message some message
	 */
	boolean accept(T message) throws IOException;
	
}
